/*
 * Lays out the prompt's primary text and an icon above the focal target. prepare builds the text
 * paint and alignment, lays the text out at full alpha, and centres it horizontally on the focal.
 * The text's bottom edge sits focal-padding above the focal, and the icon is centred on the focal
 * iconToTextPadding above the text. update rebuilds the layout with the frame's alphaFraction, and
 * draw paints the icon and then the translated text. prepare must run first: the paint is lateinit
 * and alignment is dereferenced with a double-bang operator.
 */
package de.quaneza.mobile.widget.prompt

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.TextPaint

import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources

import uk.co.samuelwall.materialtaptargetprompt.extras.PromptOptions
import uk.co.samuelwall.materialtaptargetprompt.extras.PromptText
import uk.co.samuelwall.materialtaptargetprompt.extras.PromptUtils

/**
 * An implementation of [PromptText] which displays an icon and text.
 */
internal class PromptIconText(context: Context, @DrawableRes drawableRes: Int, @DimenRes iconToTextPadding: Int) : PromptText() {
    /**
     * Created in prepare; update or updateTextLayout before prepare throws an
     * uninitialized-property exception.
     */
    private lateinit var mPaintPrimaryText: TextPaint
    private val icon: Drawable
    private var textLeft = 0.0f
    private var textTop = 0.0f

    // The padding between the icon to the text.
    private val iconToTextPadding: Int
    /**
     * Covers only the text box; the icon above it is outside these bounds.
     */
    private var bounds = RectF()
    private var textLayout: Layout? = null
    private var clipEnabled = false
    private var clipBounds: Rect? = null
    private var alignment: Layout.Alignment? = null

    init {
        // The resource must resolve to a drawable, or the double-bang operator throws during
        // construction.
        icon = AppCompatResources.getDrawable(context, drawableRes)!!
        // The dimension resource id is converted to whole pixels here and reuses the parameter's
        // name as a field.
        this.iconToTextPadding = context.resources.getDimensionPixelOffset(iconToTextPadding)
    }

    /**
     * Taps on the icon fall outside bounds, so only the text area counts as inside.
     */
    override fun contains(x: Float, y: Float): Boolean =
            bounds.contains(x, y)

    /**
     * Recomputes the text layout on every update, using the same width formula as prepare, so only
     * alphaFraction changes between frames.
     */
    override fun update(options: PromptOptions<*>, progress: Float, alphaFraction: Float) =
            updateTextLayout(options, PromptUtils.calculateMaxWidth(options.getMaxTextWidth(), if (clipEnabled) clipBounds else null, options.getResourceFinder().getPromptParentView().width, 0f), alphaFraction)

    /**
     * With no primary text the layout becomes null and draw paints only the icon.
     */
    fun updateTextLayout(options: PromptOptions<*>, width: Float, alphaFraction: Float) {
        textLayout = options.getPrimaryText()?.let {
            PromptUtils.createStaticTextLayout(options.getPrimaryText()!!, mPaintPrimaryText, width.toInt(), alignment!!, alphaFraction)
        }
    }

    override fun getBounds(): RectF =
            bounds

    override fun draw(canvas: Canvas) {
        canvas.save()
        icon.draw(canvas)
        canvas.restore()

        // The layout draws from its own origin, so the canvas is moved to the text's top-left
        // first. It is shifted further left by the layout's spacingAdd.
        canvas.translate(textLeft - (textLayout?.spacingAdd ?: 0f), textTop)
        textLayout?.draw(canvas)
    }

    override fun prepare(options: PromptOptions<out PromptOptions<*>>, clipEnabled: Boolean, clipBounds: Rect) {
        this.clipEnabled = clipEnabled
        this.clipBounds = clipBounds
        val textToDraw = options.getPrimaryText()

        // A fresh paint is built on each prepare so that colour, alpha, size and typeface follow
        // the current options.
        mPaintPrimaryText = TextPaint()
        val color = options.getPrimaryTextColour()
        mPaintPrimaryText.setColor(color)
        mPaintPrimaryText.setAlpha(Color.alpha(color))
        mPaintPrimaryText.setAntiAlias(true)
        mPaintPrimaryText.setTextSize(options.getPrimaryTextSize())
        PromptUtils.setTypeface(mPaintPrimaryText, options.getPrimaryTextTypeface(), options.getPrimaryTextTypefaceStyle())

        alignment = PromptUtils.getTextAlignment(options.getResourceFinder().getResources(), options.getPrimaryTextGravity(), textToDraw)

        // Uses the same width formula as update, so the text is laid out at the same width on
        // every frame.
        val availableTextWidth = PromptUtils.calculateMaxWidth(options.getMaxTextWidth(), if (clipEnabled) clipBounds else null, options.getResourceFinder().getPromptParentView().width, 0f)
        updateTextLayout(options, availableTextWidth, 1f)
        val focalBounds: RectF = options.getPromptFocal().getBounds()
        val padding = options.getFocalPadding()

        // Example: a focal centreX of 300 and an available width of 400 put textLeft at 100.
        textLeft = focalBounds.centerX() - availableTextWidth / 2
        textTop = focalBounds.top - padding

        // Example: focal top 500, padding 20 and layout height 60 give textTop 500-20-60=420, so
        // the text ends 20 pixels above the focal.
        textLayout?.let { layout ->
            textTop -= layout.height
        }

        // Without text the height is 0, so bounds collapse to a line at focal top minus padding.
        val textHeight = textLayout?.height?.toFloat() ?: 0f
        bounds.left = textLeft
        bounds.top = textTop
        bounds.right = bounds.left + availableTextWidth
        bounds.bottom = bounds.top + textHeight

        // Integer division truncates odd widths: a 25-pixel icon gives a halfWidth of 12.
        val halfWidth = (icon.intrinsicWidth / 2).toFloat()
        val centerX = focalBounds.centerX()
        val iconLeft = centerX - halfWidth
        // Example: bounds.top 420, iconToTextPadding 16 and icon height 48 give iconTop 356 and
        // iconBottom 404.
        val iconTop = (bounds.top - icon.intrinsicHeight).toFloat() - iconToTextPadding
        val iconRight = centerX + halfWidth
        val iconBottom = bounds.top - iconToTextPadding

        icon.setBounds(iconLeft.toInt(), iconTop.toInt(), iconRight.toInt(), iconBottom.toInt()
        )
    }
}
