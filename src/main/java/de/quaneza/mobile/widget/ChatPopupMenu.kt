/*
 * Each show builds a new vertical list from the sections, measures it and opens it in a focusable
 * popup. The sections keep their order, the items keep their order inside each one, and a thin
 * divider separates neighbouring sections. window holds the open popup only while it is shown. Its
 * dismiss listener clears window and calls onDismiss, so dismiss, a tap on an item and the next
 * show all close through the same path. The vertical part of gravity chooses above or below the
 * anchor, and the horizontal part aligns the popup with it.
 */
package de.quaneza.mobile.widget

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import de.quaneza.mobile.R
import de.quaneza.mobile.deeplinks.util.getThemeColor
import de.quaneza.mobile.widget.PopupMenuBuilder.PopupMenuItem
import de.quaneza.mobile.widget.bottomnavigation.DensityUtils

/**
 * A small menu shown in a popup window at an anchor view. A tap on an item runs its action and closes the
 * menu. Built with [PopupMenuBuilder].
 */
class ChatPopupMenu internal constructor(
    private val sections: List<List<PopupMenuItem>>,
    private val gravity: Int
) {

    /**
     * The popup now on screen, or null; set in show and cleared by its dismiss listener.
     */
    private var window: PopupWindow? = null
    private var onDismiss: () -> Unit = {}

    /**
     * Replaces any earlier callback; only the last one set runs.
     */
    fun setOnDismiss(onDismiss: () -> Unit) {
        this.onDismiss = onDismiss
    }

    fun show(context: Context, anchor: View) {
        // Closes a menu still open from an earlier call before a new one is built.
        window?.dismiss()
        val content = createContent(context)
        // Measured without limits so measuredHeight is the content's own height, needed below to
        // place the menu above the anchor.
        content.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val popup = PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        popup.elevation = DensityUtils.dpToPx(context, ELEVATION_DP)
        popup.setOnDismissListener {
            window = null
            onDismiss()
        }
        window = popup
        val above = gravity and Gravity.VERTICAL_GRAVITY_MASK == Gravity.TOP
        // showAsDropDown puts the popup's top at the anchor's bottom; moving it up by the anchor's
        // height plus the menu's puts the menu's bottom at the anchor's top: anchor 48 px and menu
        // 200 px give -248.
        val yOffset = if (above) -(anchor.height + content.measuredHeight) else 0
        // The start or end part of gravity aligns the menu with the anchor's start or end edge.
        popup.showAsDropDown(anchor, 0, yOffset, gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK)
    }

    fun dismiss() {
        // Does nothing when no menu is open; the listener set in show does the cleanup.
        window?.dismiss()
    }

    private fun createContent(context: Context): View {
        val padding = DensityUtils.dpToPx(context, ITEM_PADDING_DP).toInt()
        val list = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(context.getThemeColor(R.attr.colorSurface))
                cornerRadius = DensityUtils.dpToPx(context, CORNER_RADIUS_DP)
            }
        }
        // A divider goes before every section but the first, so three sections get two dividers,
        // even when a section is empty.
        sections.forEachIndexed { index, items ->
            if (index > 0) {
                list.addView(View(context).apply {
                    // ANDing with the mask keeps the colour's RGB and cuts its alpha: an opaque
                    // colour gets alpha 0x1F, about 12%, giving a faint line.
                    setBackgroundColor(context.getThemeColor(R.attr.colorOnSurface) and DIVIDER_ALPHA_MASK)
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(context, 1f).toInt()))
            }
            items.forEach { item -> list.addView(createItemView(context, item, padding)) }
        }
        return list
    }

    private fun createItemView(context: Context, item: PopupMenuItem, padding: Int): View =
        TextView(context).apply {
            // A resource id of 0 means the item has no title, and below, no icon.
            if (item.titleRes != 0) setText(item.titleRes)
            if (item.iconRes != 0) {
                setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(context, item.iconRes), null, null, null)
                compoundDrawablePadding = padding
            }
            setTextColor(context.getThemeColor(R.attr.colorOnSurface))
            gravity = Gravity.CENTER_VERTICAL
            // Padding is left, top, right, bottom; the right side gets twice the rest.
            setPadding(padding, padding, padding * 2, padding)
            val outValue = TypedValue()
            // The pressed-state background is set only when the theme defines the attribute.
            if (context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)) {
                setBackgroundResource(outValue.resourceId)
            }
            setOnClickListener {
                // The item's action runs first, then the menu closes, which in turn calls
                // onDismiss.
                item.onClick()
                dismiss()
            }
        }

    private companion object {
        const val ELEVATION_DP = 8f
        const val ITEM_PADDING_DP = 12f
        const val CORNER_RADIUS_DP = 8f
        const val DIVIDER_ALPHA_MASK = 0x1FFFFFFF
    }
}
