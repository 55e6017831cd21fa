package io.gallero.sdk.ui.camera

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import io.gallero.sdk.camera.CameraParametersConfigurator
import io.gallero.sdk.camera.PreviewMode
import io.gallero.sdk.core.contourdetector.PageAspectRatio
import io.gallero.sdk.ui.R

/**
 * Finder overlay over the camera preview: its padding leaves the finder window, which the camera
 * view reads to crop frames to it. Outside the window the preview is shaded, the window is framed.
 * By default the window keeps minFinderPadding from the edges, in the first required aspect ratio.
 */
open class FinderOverlayView(context: Context, attrs: AttributeSet?) : View(context, attrs), CameraParametersConfigurator {

    protected val minFinderPadding: Int = (MIN_FINDER_PADDING_DP * resources.displayMetrics.density).toInt()

    /** A fixed finder size in px; below 1 the size follows the view. */
    var fixedFinderWidthInPx: Int = -1
    var fixedFinderHeightInPx: Int = -1

    private var aspectRatios: List<FinderAspectRatio>? = null

    protected val requiredAspectRatiosInternal: List<FinderAspectRatio>?
        get() = aspectRatios

    val requiredAspectRatios: List<FinderAspectRatio>?
        get() = aspectRatios

    protected var initialPreviewMode: PreviewMode = PreviewMode.FILL_IN
    protected var initialPreviewWidth: Int = 0
    protected var initialPreviewHeight: Int = 0

    private val finderRect = RectF()
    private val cornerRadius = resources.getDimension(R.dimen.finder_corner_radius)
    private val shadePaint = Paint().apply { color = SHADE_COLOR }
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = resources.getDimension(R.dimen.finder_stroke_width)
    }
    private val shade = Path()

    protected fun setRequiredAspectRatiosInternal(requiredAspectRatios: List<FinderAspectRatio>) {
        aspectRatios = requiredAspectRatios
    }

    /** The camera's preview size (display-oriented) and mode: the finder is laid out for them. */
    override fun setCameraParameters(previewWidth: Int, previewHeight: Int, cameraPreviewMode: PreviewMode) {
        initialPreviewWidth = previewWidth
        initialPreviewHeight = previewHeight
        initialPreviewMode = cameraPreviewMode
        setInitialFinderViewSize()
    }

    open fun setInitialFinderViewSize() {
        if (measuredWidth == 0 || measuredHeight == 0) return
        var finderWidth = if (fixedFinderWidthInPx > 0) fixedFinderWidthInPx else measuredWidth - minFinderPadding * 2
        var finderHeight = if (fixedFinderHeightInPx > 0) fixedFinderHeightInPx else measuredHeight - minFinderPadding * 2
        aspectRatios?.firstOrNull()?.let { ratio ->
            val aspectRatio = ratio.width / ratio.height
            if (finderWidth.toDouble() / finderHeight > aspectRatio) {
                finderWidth = (finderHeight * aspectRatio).toInt()
            } else {
                finderHeight = (finderWidth / aspectRatio).toInt()
            }
        }
        val sidePadding = (measuredWidth - finderWidth) / 2
        val topPadding = (measuredHeight - finderHeight) / 2
        setPadding(sidePadding, topPadding, sidePadding, topPadding)
        updateFinderPadding(topPadding)
        invalidate()
    }

    /** The window's bottom edge lies bottomPadding above the view's bottom. */
    protected fun updateFinderPadding(bottomPadding: Int) {
        finderRect.set(paddingLeft.toFloat(), paddingTop.toFloat(), (width - paddingRight).toFloat(), (height - bottomPadding).toFloat())
    }

    /** The window's top edge lies at top. */
    protected fun updatePolygonYBound(top: Int) {
        finderRect.set(paddingLeft.toFloat(), top.toFloat(), (width - paddingRight).toFloat(), (height - paddingBottom).toFloat())
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        setInitialFinderViewSize()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        shade.reset()
        shade.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
        shade.addRoundRect(finderRect, cornerRadius, cornerRadius, Path.Direction.CCW)
        canvas.drawPath(shade, shadePaint)
        canvas.drawRoundRect(finderRect, cornerRadius, cornerRadius, framePaint)
    }

    private companion object {
        const val MIN_FINDER_PADDING_DP = 16
        const val SHADE_COLOR = 0x80000000.toInt()
    }
}

/** The finder's form of the aspect ratios that the contour detector requires. */
fun List<PageAspectRatio>.toFinderAspectRatios(): List<FinderAspectRatio> = map { FinderAspectRatio(it.width, it.height) }
