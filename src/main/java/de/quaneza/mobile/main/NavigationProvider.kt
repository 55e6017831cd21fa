/*
 * Supplies the bottom navigation items as a Single: four fixed entries followed by the profile
 * entry, built fresh whenever the Single is subscribed. The requested item type is ignored, so
 * every type gets the same list. The hidden entry is disabled and, like the profile entry, has
 * icon resource 0.
 */
package de.quaneza.mobile.main

import androidx.annotation.DrawableRes
import de.quaneza.mobile.R
import de.quaneza.mobile.main2.BottomItem
import de.quaneza.mobile.main2.ItemsProvider
import io.reactivex.Single

class NavigationProvider : ItemsProvider {

    override fun observeNavItems(type: ItemsProvider.ItemType): Single<List<BottomItem>> {
        // The type is only wrapped so the list is built inside map; its value never affects the
        // result.
        return Single.just(type)
            .map {
                navItems()
                    .toMutableList()
                    .apply { add(profileNavItem()) }
            }
    }

    private fun profileNavItem(): BottomItem = object : BottomItem {
        override val id = PROFILE_ID
        @DrawableRes override val iconRes = 0
    }

    private fun navItems() = mutableListOf(
            object : BottomItem {
                override val id = TIMELINE_ID
                @DrawableRes override val iconRes = R.drawable.ic_menu_timeline
            },
            object : BottomItem {
                override val id = CONCIERGE_ID
                @DrawableRes override val iconRes = R.drawable.ic_menu_concierge
            },
            object : BottomItem {
                override val id = HIDDEN_ID
                override val isEnabled = false
                @DrawableRes override val iconRes = 0
            },
            object : BottomItem {
                override val id = DOCUMENTS_ID
                @DrawableRes override val iconRes = R.drawable.ic_menu_documents

            }
    )

    /**
     * Ids are not list positions: the hidden entry sits at index 2 with id 3, and documents sits
     * at index 3 with id 2.
     */
    companion object {
        const val TIMELINE_ID = 0
        const val CONCIERGE_ID = 1
        const val DOCUMENTS_ID = 2
        const val HIDDEN_ID = 3
        const val PROFILE_ID = 4
    }
}
