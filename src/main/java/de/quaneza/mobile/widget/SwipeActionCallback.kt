/*
 * Draws swipe-to-reveal actions behind RecyclerView items for ItemTouchHelper and reports which
 * action a finished swipe chose. On every frame, onChildDraw recomputes the bounds of the icons,
 * text labels and colored backgrounds from the horizontal offset dX, and draws them beneath the
 * item. Icons are placed first because the labels are positioned against icon bounds.
 * onChildDrawOver draws the outline background above the item. getMovementFlags asks the
 * PositionRules whether each item may swipe in each direction, and onSwiped routes END to the
 * right listener and START to the left one. Instances come only from the nested Builder, which
 * resolves resources into drawables and passes them through a Config.
 */
package de.quaneza.mobile.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.annotation.Px
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import de.quaneza.mobile.support.ImageLoader.loadBitmap
import de.quaneza.mobile.deeplinks.util.getTextAppearance
import de.quaneza.mobile.deeplinks.util.getThemeColor
import de.quaneza.mobile.deeplinks.util.textToBitmap
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Normally responsible for drawing item swipe actions with ios-alike design.
 *
 * Also has a Builder, which eases creation of completely configured instances by chaining methods.
 */
class SwipeActionCallback private constructor(config: Config,
                                              val swipeListener: IndexChangeListener?) : ItemTouchHelper.SimpleCallback(ZERO,
                                                                                                                        config.swipeFlags) {

    private val leftIcon = config.leftIcon
    /**
     * The labels are var because setLeftLabel and setRightLabel can replace them after
     * construction, and the style provider can replace rightLabel while drawing.
     */
    private var leftLabel = config.leftLabel
    private val rightIcon = config.rightIcon
    private var rightLabel = config.rightLabel
    /**
     * The icon grows by at most (iconMaxSize - iconMinSize) / 2 on each side; see setIconBounds.
     */
    @Px private val iconMaxSize = config.iconMaxSize
    @Px private val iconMinSize = config.iconMinSize
    @Px private val iconSpacing = config.iconSpacing
    /**
     * Once abs(dX) exceeds this pixel distance, haptic feedback fires once per gesture.
     */
    @Px private val hapticThreshold = config.hapticThreshold
    private val leftBackground = config.leftBackground
    private val rightBackground = config.rightBackground
    /**
     * This is an outline-only GradientDrawable drawn over the item in onChildDrawOver, not under
     * it.
     */
    private val background = config.background
    private val canSwipe = config.canSwipe
    private val leftActionListener = config.leftActionListener
    private val rightActionListener = config.rightActionListener
    /**
     * This is null until setStyleProviderLater is called. While it is set, each leftward swipe
     * frame recolors rightBackground and replaces rightLabel for the swiped position.
     */
    private var styleProvider: DrawableProvider? = null

    /**
     * Forwards the raw ItemTouchHelper action state (idle, swipe or drag) on every selection
     * change, including the return to idle, when viewHolder is null.
     */
    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        swipeListener?.onIndexChanged(actionState)
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // adapterPosition can be RecyclerView.NO_POSITION (-1) if the item is no longer in the
        // adapter; the listeners receive it unchecked.
        val position = viewHolder.adapterPosition


        // Swipes in other directions, or with no matching listener, are ignored.
        when (direction) {
            ItemTouchHelper.END -> {
                rightActionListener?.onPosition(position)
            }
            ItemTouchHelper.START -> {
                leftActionListener?.onIndex(position)
            }
        }
    }

    /**
     * Each direction is removed separately: END when canSwipe.isSelectableAt is false, START when
     * canSwipe.isAllowedAt is false, from the idle and the swipe state alike (ItemTouchHelper reads
     * the swipe directions from the swipe state's flags). Any other flags from super pass through unchanged.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        var flags = super.getMovementFlags(recyclerView, viewHolder)
        val position = viewHolder.adapterPosition

        if (flags and ItemTouchHelper.END == ItemTouchHelper.END && !canSwipe.isSelectableAt(position)) {
            flags = flags and makeMovementFlags(ZERO, ItemTouchHelper.END).inv()
        }

        return if (flags and ItemTouchHelper.START == ItemTouchHelper.START && !canSwipe.isAllowedAt(position))
            flags and makeMovementFlags(ZERO, ItemTouchHelper.START).inv()
        else flags
    }

    /**
     * Drag flags are ZERO from the constructor, so returning false here only confirms that items
     * are never reordered.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                        target: RecyclerView.ViewHolder) = false

    /**
     * Takes effect on the next onChildDraw frame. No redraw is requested here.
     */
    fun setStyleProviderLater(provider: DrawableProvider) {
        styleProvider = provider
    }

    /**
     * createTextDrawable may return null, which removes the label so it is no longer drawn.
     */
    fun setRightLabel(context: Context, @StringRes textRes: Int, @StyleRes styleRes: Int, @AttrRes id: Int) {
        rightLabel = createTextDrawable(context, textRes, styleRes, id)
    }

    fun setLeftLabel(context: Context, @StringRes textRes: Int, @StyleRes styleRes: Int, @AttrRes id: Int) {
        leftLabel = createTextDrawable(context, textRes, styleRes, id)
    }

    /**
     * The result lies between 0.5 and 1. It is lowest when abs(dX) equals the icon width plus
     * iconSpacing, and rises on either side of that point. Example: width 48 and spacing 16 give
     * 64, so dX = 0 gives 1, dX = -32 gives 0.5, dX = -64 gives 0 clamped to 0.5, and dX = -128
     * gives 1. A null drawable counts as width 0.
     */
    private fun computeAlphaRatio(drawable: BitmapDrawable?, dX: Float): Float {
        val visibilityOffset = (drawable?.intrinsicWidth ?: ZERO) + iconSpacing
        val halfVisibilityOffset = visibilityOffset.toFloat()
        return max(min(abs(halfVisibilityOffset - abs(dX)), halfVisibilityOffset) / halfVisibilityOffset, HALF)
    }

    /**
     * Only the background on the revealed side gets a real rectangle. Everything else gets empty
     * bounds, so drawing it paints nothing. Bounds use the view's layout left and right, which
     * ItemTouchHelper's translation of the item does not change.
     */
    private fun setColorBackgroundBounds(dX: Float, view: View) {
        val top = view.top
        val bottom = view.bottom
        val left: Int
        val right: Int
        val rightBackgroundLeft: Int
        val rightBackgroundRight: Int
        val leftBackgroundLeft: Int
        val leftBackgroundRight: Int

        // Example of a left swipe: with view.right = 1080 and dX = -200, rightBackground covers
        // 880..1080 and the outline covers view.left..880.
        if (dX < ZERO && rightBackground != null) {
            rightBackgroundRight = view.right
            rightBackgroundLeft = view.right + dX.toInt()
            leftBackgroundLeft = ZERO
            leftBackgroundRight = ZERO
            right = view.right + dX.toInt()
            left = view.left
        }
        else if (dX > ZERO && leftBackground != null) {
            rightBackgroundLeft = ZERO
            rightBackgroundRight = ZERO
            leftBackgroundLeft = view.left
            leftBackgroundRight = view.left + dX.toInt()
            right = view.right
            left = view.left + dX.toInt()
        }
        else {
            // This covers dX == 0 and a swipe toward a side without a background color. In both
            // cases the outline background is also collapsed.
            rightBackgroundLeft = ZERO
            rightBackgroundRight = ZERO
            leftBackgroundLeft = ZERO
            leftBackgroundRight = ZERO
            left = ZERO
            right = ZERO
        }

        rightBackground?.setBounds(rightBackgroundLeft, top, rightBackgroundRight, bottom)
        leftBackground?.setBounds(leftBackgroundLeft, top, leftBackgroundRight, bottom)

        background?.setBounds(left, top, right, bottom)
    }

    /**
     * The fields are copied into locals so the smart casts after the null checks hold; the style
     * provider can reassign rightLabel.
     */
    private fun setLabelBounds(dX: Float, view: View) {
        val rightLabel = rightLabel
        val leftLabel = leftLabel

        val topRightLabel: Int
        val topLeftLabel: Int
        val bottomRightLabel: Int
        val bottomLeftLabel: Int
        val leftRightLabel: Int
        val leftLeftLabel: Int
        val rightRightLabel: Int
        val rightLeftLabel: Int

        if (dX < ZERO && rightLabel != null) {
            val rightIcon = rightIcon
            // placed next to the right icon, or near the view's right edge when there is none
            val anchor: Int
            val offset: Int
            if (rightIcon != null) {
                // This reads the right icon's bounds as already set by setIconBounds in this
                // frame, padding included, so it must run after setIconBounds.
                anchor = rightIcon.bounds.left - iconSpacing / 2
                offset = rightLabel.intrinsicWidth
            }
            else {
                anchor = view.right - rightLabel.intrinsicWidth
                offset = iconSpacing
            }
            // With an icon, the label ends spacing/2 left of the icon. Without one, it spans
            // view.right - width - iconSpacing to view.right - iconSpacing.
            leftRightLabel = anchor - offset
            // The label is centered vertically. Example: top 100, height 80 and label height 20
            // give top 130 and bottom 150.
            topRightLabel = view.top + (view.height - rightLabel.intrinsicHeight) / 2
            rightRightLabel = rightLabel.intrinsicWidth + leftRightLabel
            bottomRightLabel = rightLabel.intrinsicHeight + topRightLabel

            topLeftLabel = ZERO
            bottomLeftLabel = ZERO
            leftLeftLabel = ZERO
            rightLeftLabel = ZERO

            // Alpha ranges from 127 to 255, because computeAlphaRatio never goes below 0.5.
            rightLabel.alpha = (computeAlphaRatio(rightIcon, dX) * MAX_ALPHA).toInt()
        }
        else if (dX > ZERO && leftLabel != null) {
            val leftIcon = leftIcon
            // Without a left icon, the label starts at x = iconSpacing, not at an offset from
            // view.left.
            leftLeftLabel = if (leftIcon != null) leftIcon.bounds.right + iconSpacing / 2 else iconSpacing
            topLeftLabel = view.top + (view.height - leftLabel.intrinsicHeight) / 2
            rightLeftLabel = leftLabel.intrinsicWidth + leftLeftLabel
            bottomLeftLabel = leftLabel.intrinsicHeight + topLeftLabel

            topRightLabel = ZERO
            bottomRightLabel = ZERO
            leftRightLabel = ZERO
            rightRightLabel = ZERO

            leftLabel.alpha = (computeAlphaRatio(leftIcon, dX) * MAX_ALPHA).toInt()
        }
        else {
            // Both labels collapse to empty bounds, so neither is visible while the item rests or
            // when the revealed side has no label.
            topLeftLabel = ZERO
            bottomLeftLabel = ZERO
            leftLeftLabel = ZERO
            rightLeftLabel = ZERO

            topRightLabel = ZERO
            bottomRightLabel = ZERO
            leftRightLabel = ZERO
            rightRightLabel = ZERO
        }

        leftLabel?.setBounds(leftLeftLabel, topLeftLabel, rightLeftLabel, bottomLeftLabel)
        rightLabel?.setBounds(leftRightLabel, topRightLabel, rightRightLabel, bottomRightLabel)
    }

    /**
     * Bounds are rebuilt from intrinsic sizes on every frame, so the padding growth never
     * accumulates across frames.
     */
    private fun setIconBounds(dX: Float, view: View) {
        val leftRightIcon: Int
        val leftLeftIcon: Int
        val bottomRightIcon: Int
        val bottomLeftIcon: Int
        val topRightIcon: Int
        val topLeftIcon: Int
        val rightRightIcon: Int
        val rightLeftIcon: Int

        // The padding is added on all four sides, so a padding of p makes the icon 2p wider and 2p
        // taller.
        var leftPadding = 0
        var rightPadding = 0

        if (dX < ZERO) {
            val rightIcon = rightIcon

            if (rightIcon != null) {
                leftLeftIcon = ZERO

                topLeftIcon = ZERO
                bottomLeftIcon = ZERO
                rightLeftIcon = ZERO

                topRightIcon = view.top + (view.height - rightIcon.intrinsicHeight) / 2
                bottomRightIcon = topRightIcon + rightIcon.intrinsicHeight
                // The right icon sits iconSpacing in from the view's right edge and keeps its
                // intrinsic width before padding.
                rightRightIcon = view.right - iconSpacing
                leftRightIcon = rightRightIcon - rightIcon.intrinsicWidth

                // space is how far the item must move before the icon is fully revealed. Growth
                // starts only beyond it.
                val space = rightIcon.intrinsicWidth + iconSpacing
                val absDx = abs(dX)

                if (absDx > space) {
                    // Example: max 32 and min 24 give 8; with space 64 and dX = -96 the factor is
                    // 1 - 64/96 = 0.33, so padding is 2. From dX = -128 onward the factor is
                    // capped at 0.5, so padding is 4.
                    rightPadding = ((iconMaxSize - iconMinSize) *
                                            min(HALF, 1f - (space / absDx))).toInt()
                }
            }
            else {
                leftLeftIcon = ZERO
                leftRightIcon = ZERO
                topLeftIcon = ZERO
                bottomLeftIcon = ZERO
                rightLeftIcon = ZERO
                topRightIcon = ZERO
                bottomRightIcon = ZERO
                rightRightIcon = ZERO
            }
        }
        else if (dX > ZERO) {
            val leftIcon = leftIcon

            if (leftIcon != null) {
                // This mirrors the right side: the left icon sits iconSpacing in from view.left
                // and grows the same way once abs(dX) passes space.
                leftLeftIcon = view.left + iconSpacing
                leftRightIcon = ZERO

                topLeftIcon = view.top + (view.height - leftIcon.intrinsicHeight) / 2
                bottomLeftIcon = topLeftIcon + leftIcon.intrinsicHeight
                rightLeftIcon = view.left + leftIcon.intrinsicWidth + iconSpacing

                topRightIcon = ZERO
                bottomRightIcon = ZERO
                rightRightIcon = ZERO
                val space = leftIcon.intrinsicWidth + iconSpacing
                val absDx = abs(dX)

                if (absDx > space) {
                    leftPadding = ((iconMaxSize - iconMinSize) *
                                           min(HALF, 1f - (space / absDx))).toInt()
                }
            }
            else {
                leftLeftIcon = ZERO
                leftRightIcon = ZERO
                topLeftIcon = ZERO
                bottomLeftIcon = ZERO
                rightLeftIcon = ZERO
                topRightIcon = ZERO
                bottomRightIcon = ZERO
                rightRightIcon = ZERO
            }
        }
        else {
            leftLeftIcon = ZERO
            leftRightIcon = ZERO
            topLeftIcon = ZERO
            bottomLeftIcon = ZERO
            rightLeftIcon = ZERO
            topRightIcon = ZERO
            bottomRightIcon = ZERO
            rightRightIcon = ZERO
        }

        // The icon on the side not being revealed gets bounds from zeros, so it draws nothing.
        leftIcon?.setBounds(leftLeftIcon - leftPadding, topLeftIcon - leftPadding,
                            rightLeftIcon + leftPadding, bottomLeftIcon + leftPadding)
        rightIcon?.setBounds(leftRightIcon - rightPadding, topRightIcon - rightPadding,
                             rightRightIcon + rightPadding, bottomRightIcon + rightPadding)
    }

    /**
     * The item view's tag serves as a once-per-gesture marker. Any non-null tag, including one set
     * elsewhere, suppresses the feedback, and this overwrites the tag with a timestamp.
     */
    private fun triggerHapticFeedback(viewHolder: RecyclerView.ViewHolder) {
        val view = viewHolder.itemView

        if (view.tag != null) return

        view.tag = System.currentTimeMillis()

        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
    }

    /**
     * Called only when dX is exactly 0, so a gesture that never returns fully to rest keeps the
     * marker and stays silent.
     */
    private fun clearHapticTag(viewHolder: RecyclerView.ViewHolder) {
        viewHolder.itemView.tag = null
    }

    override fun onChildDraw(canvas: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float,
                             dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        // super applies the item's translation; the action drawables below are drawn beneath the
        // item view.
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)

        // Only leftward swipes consult the provider, and only when rightBackground exists. The
        // replaced rightLabel stays in the field after the swipe ends.
        styleProvider?.let { provider ->
            if (dX < ZERO) {
                rightBackground?.let { drawable ->
                    val resId = provider.getResId(viewHolder.adapterPosition)
                    drawable.color = resId
                    rightLabel = provider.getDrawable(viewHolder.adapterPosition)
                }
            }
        }

        val view = viewHolder.itemView

        // The order matters: setLabelBounds reads the icon bounds set by setIconBounds.
        setIconBounds(dX, view)
        setLabelBounds(dX, view)
        setColorBackgroundBounds(dX, view)

        // Clearing the tag before the threshold check re-arms haptics for the next gesture.
        if (dX == 0f) {
            clearHapticTag(viewHolder)
        }

        if (abs(dX) > hapticThreshold) {
            triggerHapticFeedback(viewHolder)
        }

        // Backgrounds come first, so icons and labels are painted on top of them.
        leftBackground?.draw(canvas)
        rightBackground?.draw(canvas)
        rightIcon?.draw(canvas)
        leftIcon?.draw(canvas)
        leftLabel?.draw(canvas)
        rightLabel?.draw(canvas)
    }

    /**
     * onChildDrawOver paints above the item views, so the outline stays visible over the moving
     * item.
     */
    override fun onChildDrawOver(canvas: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                                 dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        super.onChildDrawOver(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        background?.draw(canvas)
    }

    /**
     * Dimensions are read from resources once in init; setters overwrite individual values.
     * Drawables are passed by reference, so callbacks built from one builder share and mutate the
     * same drawable objects.
     */
    class Builder(private val context: Context) {

        /**
         * By default only END (rightward in left-to-right layouts) is swipeable; setSwipeFlags
         * changes this.
         */
        private var swipeFlags = ItemTouchHelper.END
        private var leftIcon: BitmapDrawable? = null
        private var leftLabel: BitmapDrawable? = null
        private var rightIcon: BitmapDrawable? = null
        private var rightLabel: BitmapDrawable? = null
        @Px private var iconMaxSize: Int
        @Px private var iconMinSize: Int
        @Px private var iconSpacing: Int
        @Px private var hapticThreshold: Int
        private var leftBackground: ColorDrawable? = null
        private var rightBackground: ColorDrawable? = null
        private var background: GradientDrawable? = null
        /**
         * The default PermissiveRules is used unless setCanSwipe supplies rules.
         */
        private var canSwipe: PositionRules = PermissiveRules()
        private var leftActionListener: IndexCallback? = null
        private var rightActionListener: PositionCallback? = null

        init {
            val resources = context.resources
            iconMaxSize = resources.getDimensionPixelSize(R.dimen.swipe_actions_icon_max_size)
            iconMinSize = resources.getDimensionPixelSize(R.dimen.swipe_actions_icon_min_size)
            iconSpacing = resources.getDimensionPixelSize(R.dimen.controller_spacing)
            hapticThreshold = resources.getDimensionPixelSize(R.dimen.swipe_actions_haptic_x_threshold)
        }

        fun setCanSwipe(canSwipe: PositionRules): Builder {
            this.canSwipe = canSwipe
            return this
        }

        /**
         * The icon is loaded at size by size and cropped to that square. Bitmap.createBitmap
         * throws if the loaded bitmap is smaller than size in either dimension.
         */
        fun setRightIcon(@DrawableRes iconId: Int, @DimenRes sizeId: Int): Builder {
            val size = context.resources.getDimensionPixelSize(sizeId)
            val bitmap = loadBitmap(context, iconId, size, size)
            rightIcon = BitmapDrawable(context.resources, Bitmap.createBitmap(bitmap, ZERO, ZERO, size, size))
            return this
        }

        fun setLeftIcon(@DrawableRes iconId: Int, @DimenRes sizeId: Int): Builder {
            val size = context.resources.getDimensionPixelSize(sizeId)
            val bitmap = loadBitmap(context, iconId, size, size)
            leftIcon = BitmapDrawable(context.resources, Bitmap.createBitmap(bitmap, ZERO, ZERO, size, size))
            return this
        }

        /**
         * These labels are resolved at build time; the callback's own setLeftLabel and
         * setRightLabel can replace them later.
         */
        fun setRightLabel(@StringRes textRes: Int, @StyleRes styleRes: Int, @AttrRes id: Int): Builder {
            rightLabel = createTextDrawable(context, textRes, styleRes, id)
            return this
        }

        fun setLeftLabel(@StringRes textRes: Int, @StyleRes styleRes: Int, @AttrRes id: Int): Builder {
            leftLabel = createTextDrawable(context, textRes, styleRes, id)
            return this
        }

        fun setLeftBackgroundColor(@ColorRes colorId: Int): Builder {
            leftBackground = ColorDrawable(ContextCompat.getColor(context, colorId))
            return this
        }

        /**
         * Overrides the default threshold read in init.
         */
        fun setHapticThreshold(@DimenRes dimenRes: Int): Builder {
            hapticThreshold = context.resources.getDimensionPixelSize(dimenRes)
            return this
        }

        fun setRightBackgroundColor(@ColorRes colorId: Int): Builder {
            rightBackground = ColorDrawable(ContextCompat.getColor(context, colorId))
            return this
        }

        fun setBackground(@ColorRes colorId: Int): Builder {
            // The rectangle draws only a 1 px stroke in the given color; no fill color is set.
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setStroke(1, ContextCompat.getColor(context, colorId))
            }
            return this
        }

        fun setLeftActionListener(listener: IndexCallback?): Builder {
            leftActionListener = listener
            return this
        }

        fun setRightActionListener(listener: PositionCallback?): Builder {
            rightActionListener = listener
            return this
        }

        fun setSwipeFlags(swipeFlags: Int): Builder {
            this.swipeFlags = swipeFlags
            return this
        }

        @JvmOverloads
        fun build(listener: IndexChangeListener? = null): SwipeActionCallback {
            // Snapshots the current builder values, so later setter calls do not affect instances
            // already built.
            val config = Config(swipeFlags, leftIcon, leftLabel, rightIcon, rightLabel,
                                iconMaxSize,
                                iconMinSize, iconSpacing, hapticThreshold,
                                leftBackground, rightBackground, background,
                                canSwipe,
                                leftActionListener,
                                rightActionListener)

            // SwipeActionCallback's constructor is private, so this is the only way to create one.
            return SwipeActionCallback(config, listener)
        }
    }

    /**
     * Internal container class for the initialization of the enclosing
     * [SwipeActionCallback] instance.
     */
    private class Config(val swipeFlags: Int, val leftIcon: BitmapDrawable?, val leftLabel: BitmapDrawable?,
                         val rightIcon: BitmapDrawable?,
                         val rightLabel: BitmapDrawable?,
                         val iconMaxSize: Int,
                         val iconMinSize: Int,
                         val iconSpacing: Int,
                         val hapticThreshold: Int,
                         val leftBackground: ColorDrawable?,
                         val rightBackground: ColorDrawable?,
                         val background: GradientDrawable?,
                         val canSwipe: PositionRules,
                         val leftActionListener: IndexCallback?,
                         val rightActionListener: PositionCallback?)

    companion object {

        private const val ZERO = 0
        /**
         * HALF is both the lower bound of the label alpha ratio and the cap on the icon growth
         * factor.
         */
        private const val HALF = .5f
        private const val MAX_ALPHA = 255

        /**
         * Helper method, which enables creation of [BitmapDrawable] instances
         * given a specific text, a text appearance style
         * and a separate style id, which should be used to mark the Drawables
         * appropriately (here, the text color).
         */
        @SuppressLint("RestrictedApi")
        fun createTextDrawable(context: Context, @StringRes textRes: Int, @StyleRes styleRes: Int,
                               @AttrRes
                               id: Int): BitmapDrawable? {
            // The text is rendered in the theme color resolved from the attribute id, at the size
            // and font of the given text appearance.
            val text = context.getString(textRes)
            val textAppearance = context.getTextAppearance(styleRes)
            val bitmap = text.textToBitmap(context.getThemeColor(id), textAppearance.getTextSize(),
                                      textAppearance.getFont(), 1)

            // When a bitmap is produced, a drawable is returned over its full width and height.
            bitmap?.let {
                val width = bitmap.width
                val height = bitmap.height
                return BitmapDrawable(context.resources, Bitmap.createBitmap(bitmap, ZERO, ZERO, width, height))
            }

            // Returns null when textToBitmap produced no bitmap. Callers store that null, and the
            // label is then not drawn.
            return null
        }
    }
}
