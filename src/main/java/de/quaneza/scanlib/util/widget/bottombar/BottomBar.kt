/*
 * Builds a horizontal row with one child per item of the menu resource named by the `menu`
 * attribute, and forwards taps on a child to the listener with that child's `MenuItem`. Each child
 * is tagged with its item id so it can be found later by id. Its title `TextView` is kept in a
 * list in menu order, so titles can be changed by position. Everything is built once in the init
 * block.
 */
package de.quaneza.scanlib.util.widget.bottombar

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import de.quaneza.scanlib.R
import kotlin.jvm.JvmOverloads

class BottomBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    LinearLayout(context, attrs, defStyle) {
    private var menuItemClickListener: OnMenuItemClickListener? = null
    private val menuTextViews = mutableListOf<TextView>()

    fun setMenuItemEnabled(itemId: Int, enabled: Boolean) {
        // Finds the child whose tag equals the item id set in `createMenuItemView`; an unknown id
        // yields null and the call does nothing.
        val menuItem = findViewWithTag<ViewGroup>(itemId)
        menuItem?.isEnabled = enabled
    }

    fun setMenuTitle(index: Int, text: String) {
        // `index` is the item's position in the menu, not its id; an index outside 0 until item
        // count throws.
        val view = menuTextViews[index]
        view.text = text
    }

    fun setOnMenuItemClickListener(listener: OnMenuItemClickListener) {
        menuItemClickListener = listener
    }

    private fun createMenuItemView(context: Context, item: MenuItem): View {
        val view = LayoutInflater.from(context).inflate(R.layout.bottom_bar_item, this, false)
        (view.findViewById<View>(R.id.bottomBarItemIcon) as ImageView).setImageDrawable(item.icon)
        with(view.findViewById<View>(R.id.bottomBarItemTitle) as TextView) {
            text = item.title
            // Appended in creation order, which is menu order, so list positions match menu
            // positions.
            menuTextViews += this
        }
        // Zero width with weight 1, against a `weightSum` equal to the item count, gives each item
        // an equal share; with 4 items each takes a quarter of the bar's width.
        view.layoutParams = LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
        view.tag = item.itemId
        view.setOnClickListener { dispatchMenuItemClick(item, it) }
        return view
    }

    private fun dispatchMenuItemClick(menuItem: MenuItem, view: View) {
        // Taps are dropped while no listener has been set.
        menuItemClickListener?.onMenuItemClick(menuItem)
    }

    interface OnMenuItemClickListener {
        fun onMenuItemClick(menuItem: MenuItem)
    }

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.BottomBar)
        val menuId =
            array.getResourceId(R.styleable.BottomBar_menu, 0)
        array.recycle()
        // The `PopupMenu` only supplies a `Menu` to inflate the resource into; it is never shown.
        val menu = PopupMenu(context, null)
        menu.menuInflater.inflate(menuId, menu.menu)
        layoutParams = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        orientation = HORIZONTAL
        weightSum = menu.menu.size().toFloat()
        for (index in 0 until menu.menu.size()) {
            val item = menu.menu.getItem(index)
            val view = createMenuItemView(context, item)
            addView(view)
        }
    }
}
