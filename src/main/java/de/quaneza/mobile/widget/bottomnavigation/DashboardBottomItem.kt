package de.quaneza.mobile.widget.bottomnavigation

import android.view.ViewGroup
import de.quaneza.mobile.main2.BottomItem

/**
 * The first tab's item (the timeline, the app's dashboard): its icon, activated while selected, with the
 * selection indicator.
 */
class DashboardBottomItem(parent: ViewGroup, item: BottomItem) : BottomNavigationItemView(parent, item)
