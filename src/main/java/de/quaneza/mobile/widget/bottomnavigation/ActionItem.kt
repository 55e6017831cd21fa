package de.quaneza.mobile.widget.bottomnavigation

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import de.quaneza.mobile.R
import de.quaneza.mobile.main2.BottomItem

/**
 * Navigation item that never shows a selected state. Clicks on its inner action button reach the
 * item view's own click listener.
 */
class ActionItem(viewParent: ViewGroup, bottomItem: BottomItem) : BottomNavigationItem {
    
    override val item: BottomItem = bottomItem
    
    override val view: View = LayoutInflater.from(viewParent.context)
            .inflate(R.layout.bottomnavigation_item_action, viewParent, false)
    
    init {
        // Forward clicks on the action button to the item view
        view.findViewById<View>(R.id.navigationAction).setOnClickListener { view.callOnClick() }
    }
    
    override fun setSelected(selected: Boolean) {
        // Action item is not selectable
    }
    
    override fun onSelect() {
        // Nothing to do
    }
    
    override fun onDeselect() {
        // Nothing to do
    }
    
}
