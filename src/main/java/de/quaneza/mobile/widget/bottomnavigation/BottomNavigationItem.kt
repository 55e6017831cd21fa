/*
 * Defines a bottom-bar entry: its view, its BottomItem, a selected-state setter and
 * select/deselect hooks.
 */
package de.quaneza.mobile.widget.bottomnavigation

import android.view.View
import de.quaneza.mobile.main2.BottomItem

interface BottomNavigationItem {
    val view: View
    val item: BottomItem
    fun setSelected(selected: Boolean)
    fun onSelect()
    fun onDeselect()
}
