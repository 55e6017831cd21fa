package de.quaneza.mobile.main2

import io.reactivex.Single

/**
 * Yields the items of the bottom bar, in slot order.
 */
interface ItemsProvider {

    enum class ItemType {
        TYPE_NORMAL
    }

    fun observeNavItems(type: ItemType): Single<List<BottomItem>>
}
