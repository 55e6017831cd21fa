package de.quaneza.mobile.widget

import android.view.Gravity
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * Collects the items of a [ChatPopupMenu], in sections that are shown one below the other with a divider
 * between them. See [build] for the DSL.
 */
@WidgetDslMarker
class PopupMenuBuilder {

    private val sections = mutableListOf<List<PopupMenuItem>>()
    private var gravity = Gravity.START or Gravity.BOTTOM

    fun section(init: Section.() -> Unit) {
        sections.add(Section().apply(init).items)
    }

    /**
     * Where the menu opens at its anchor: START or END aligns it with the anchor's edge, TOP or BOTTOM puts
     * it above or below the anchor.
     */
    fun setGravity(gravity: Int) {
        this.gravity = gravity
    }

    fun build(): ChatPopupMenu = ChatPopupMenu(sections.filter { it.isNotEmpty() }, gravity)

    @WidgetDslMarker
    class Section {
        internal val items = mutableListOf<PopupMenuItem>()

        fun addItem(item: PopupMenuItem) {
            items.add(item)
        }
    }

    /**
     * One row of the menu: a title with an icon, and what a tap on it does.
     */
    class PopupMenuItem {
        @StringRes
        var titleRes: Int = 0
            private set

        @DrawableRes
        var iconRes: Int = 0
            private set

        var onClick: () -> Unit = {}
            private set

        fun setTitle(@StringRes titleRes: Int) {
            this.titleRes = titleRes
        }

        fun setIcon(@DrawableRes iconRes: Int) {
            this.iconRes = iconRes
        }

        fun setOnClick(onClick: () -> Unit) {
            this.onClick = onClick
        }
    }
}
