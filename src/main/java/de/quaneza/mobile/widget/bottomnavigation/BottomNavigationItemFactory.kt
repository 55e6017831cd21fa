/*
 * Picks the entry implementation by BottomItem id. Ids 3, 4 and 0 get the action, profile and
 * dashboard items, and any other id gets BottomNavigationItemView.
 */
package de.quaneza.mobile.widget.bottomnavigation

import android.view.ViewGroup
import de.quaneza.mobile.main2.BottomItem

class BottomNavigationItemFactory : BottomNavigationView.ItemViewFactory {

    override fun create(parent: ViewGroup, item: BottomItem): BottomNavigationItem = when (item.id) {
        3 -> ActionItem(parent, item)
        4 -> ProfileBottomItem(parent, item)
        0 -> DashboardBottomItem(parent, item)
        else -> BottomNavigationItemView(parent, item)
    }

}
