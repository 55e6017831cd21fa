/*
 * Draws an animated outline of a detected quadrilateral over a view and can trace an auto-snap
 * progress stroke along its edge. Detection results arrive through resultListener and are posted
 * to the UI thread, where updateDetection picks the OK or non-OK paints and sets the polygon's
 * spring target coordinates. The eight spring animators only write into the points array. A
 * repeating pulse animator rebuilds polygonPath from those points and invalidates, so the drawing
 * follows the springs at each pulse tick. start and stop drive a second animator whose value sets
 * how much of the outline the auto-snap stroke covers.
 */
package io.gallero.sdk.ui

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ComposePathEffect
import android.graphics.CornerPathEffect
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PointF
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator

import androidx.annotation.ColorInt
import androidx.annotation.Px

import androidx.dynamicanimation.animation.FloatPropertyCompat
import androidx.dynamicanimation.animation.SpringAnimation

import io.gallero.sdk.camera.Result2
import io.gallero.sdk.camera.autosnap.SnapTrigger
import io.gallero.sdk.core.contourdetector.DetectionResult

import app.constants.LicenseException
import app.camera.contour.ContourDetectorFrameHandler.DetectedFrame
import app.camera.contour.ContourDetectorFrameHandler.FrameHandler
import lib.core.base.res.R
import geometry.QuadTransform

/**
 * Acts as a polygon overlay and as the timer whose start and stop calls show auto-snap progress.
 */
open class PolygonView : View, PolygonOverlay, SnapTrigger.Timer {

    /**
     * Assigned only in updateDetection; onDraw reads this and currentStrokePaint only after
     * pathInitialized is set, which happens only after both are assigned.
     */
    private lateinit var currentFillPaint: Paint
    private lateinit var currentStrokePaint: Paint
    private var currentFillVisible = false
    private var cornerEffect = CornerPathEffect(0f)
    private val polygonHelper = QuadTransform()
    /**
     * Its OK value selects fillPaintOK, strokePaintOK and hasFillOK; every other result uses the
     * non-OK set.
     */
    private var detectionResult = DetectionResult.ERROR_NOTHING_DETECTED

    /**
     * Holds one spring per float in points, so eight for the four corners, each driving one
     * coordinate.
     */
    var animators: List<SpringAnimation> = emptyList()
    @JvmField
    var resultListener: FrameHandler
    /**
     * Turning this off cancels a running progress animation and resets progress to 0, so the next
     * pulse rebuild leaves the progress stroke empty.
     */
    var autoSnapProgressEnabled = true
        set(value) {
            if (!value) {
                autoSnapAnimator.cancel()
                autoSnappingProgress = 0
            }
            field = value
        }
    private val autoSnapPath = Path()
    /**
     * Progress runs from 0 to this value; buildAutoSnapPath divides by it to get the traced
     * fraction of the outline.
     */
    private val autoSnapMax = 100
    private var autoSnappingProgress: Int = 0
    private lateinit var autoSnapAnimator: ValueAnimator
    private lateinit var pulseAnimator: ValueAnimator
    @JvmField
    protected var polygon: List<PointF> = emptyList()

    constructor(context: Context): super(context) {
        // While visible, each tick of this endlessly repeating animator rebuilds the path from the
        // current spring-moved points and redraws; neither the springs nor the progress animator
        // invalidate by themselves.
        pulseAnimator = ObjectAnimator.ofInt(1000).apply {
            duration = 1000
            repeatMode = ValueAnimator.RESTART
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                if (visibility == View.VISIBLE) {
                    buildAutoSnapPath(points, autoSnappingProgress)
                    invalidate()
                }
            }
        }

        // Its animated Int becomes the progress out of autoSnapMax; it rebuilds the path but
        // leaves the redraw to the pulse animator.
        autoSnapAnimator = ObjectAnimator.ofInt(autoSnapMax).apply {
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener {
                if (visibility == View.VISIBLE && autoSnapProgressEnabled) {
                    autoSnappingProgress = (it.animatedValue as Int)
                    buildAutoSnapPath(points, autoSnappingProgress)
                }
            }
        }

        resultListener = ResultListener(this)
        // Pairs coordinate index i with targetPoints[i] as the spring's final position, so springs
        // 0 and 1 move the first corner's x and y.
        animators = points.mapIndexed { i, _ ->
            PolygonView.CoordinateProperty(i) to targetPoints[i]
        }.map {
            SpringAnimation(this, it.first, it.second)
                .also {
                    it.getSpring().apply {
                        // A damping ratio below 1 lets a spring overshoot its target slightly
                        // before it settles.
                        setStiffness(300f)
                        setDampingRatio(0.9f)
                    }
                }
        }
        initPaints(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        pulseAnimator = ObjectAnimator.ofInt(1000).apply {
            duration = 1000
            repeatMode = ValueAnimator.RESTART
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                if (visibility == View.VISIBLE) {
                    buildAutoSnapPath(points, autoSnappingProgress)
                    invalidate()
                }
            }
        }

        autoSnapAnimator = ObjectAnimator.ofInt(autoSnapMax).apply {
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener {
                if (visibility == View.VISIBLE && autoSnapProgressEnabled) {
                    autoSnappingProgress = (it.animatedValue as Int)
                    buildAutoSnapPath(points, autoSnappingProgress)
                }
            }
        }

        resultListener = ResultListener(this)
        animators = points.mapIndexed { i, _ ->
            PolygonView.CoordinateProperty(i) to targetPoints[i]
        }.map {
            SpringAnimation(this, it.first, it.second)
                .also {
                    it.getSpring().apply {
                        setStiffness(300f)
                        setDampingRatio(0.9f)
                    }
                }
        }
        initPaints(context, attrs)
    }

    /**
     * The first polygon after an empty or missing one sets points directly, so the outline appears
     * in place instead of springing in from the initial unit square.
     */
    private fun animatePoints(polygonToAnimate : List<PointF>) {
        // initialize
        if (!pathInitialized) {
            // start the coordinates at the polygon itself
            polygonHelper.mapPointsToFloats(polygonToAnimate, points)
        }
        pathInitialized = true
        // Each later call only moves the targets; the springs carry points from wherever they are
        // now.
        polygonHelper.mapPointsToFloats(polygonToAnimate, targetPoints)
        // let the animators move each coordinate from its current position to
        // the corresponding target point.
        animators.forEachIndexed { index, animator ->
            animator.animateToFinalPosition(targetPoints[index])
        }
    }

    private fun initPaints(context: Context, attrs: AttributeSet?) {
        // Stroke, OK fill, OK stroke and cornerEffect start with the dimension-resource radius;
        // XML attributes can replace it in applyAttributes.
        val effect = CornerPathEffect(resources.getDimension(R.dimen.polygon_corner_radius)).also {
            cornerEffect = CornerPathEffect(resources.getDimension(R.dimen.polygon_corner_radius))
        }
        strokePaint.also {
            it.color = Color.WHITE
            it.style = Paint.Style.STROKE
            it.strokeWidth = resources.getDimension(R.dimen.polygon_stroke_width)
            it.isAntiAlias = true
            it.pathEffect = effect
            it.strokeCap = Paint.Cap.SQUARE
        }
        fillPaint.also { it.color = Color.GREEN
            it.style = Paint.Style.FILL
        }
        strokePaintOK.also {
            it.color = Color.WHITE
            it.style = Paint.Style.STROKE
            it.strokeWidth = resources.getDimension(R.dimen.polygon_stroke_width)
            it.isAntiAlias = true
            it.strokeCap = Paint.Cap.SQUARE
            it.pathEffect = effect
        }
        fillPaintOK.also {
            it.color = Color.GREEN
            it.style = Paint.Style.FILL
            it.pathEffect = effect
        }
        autoSnapPaint.also {
            it.color = Color.WHITE
            it.style = Paint.Style.STROKE
            it.strokeWidth = resources.getDimension(R.dimen.polygon_auto_snapping_progress_stroke_width)
            it.isAntiAlias = true
            it.strokeCap = Paint.Cap.SQUARE
        }
        // An empty polygon here matches pathInitialized being false, so nothing draws until the
        // first detection arrives.
        polygon = emptyList()
        attrs?.let {
            applyAttributes(context, it)
        }

    }

    private fun applyAttributes(context: Context, attrs: AttributeSet) {
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.PolygonView)
        try {
            // A transparent or missing fill color turns fill drawing off for non-OK results and
            // allows the stroke shadow.
            hasFill = attributes.getColor(R.styleable.PolygonView_polygonFillColor, Color.TRANSPARENT) != Color.TRANSPARENT
            fillPaint.color = attributes.getColor(R.styleable.PolygonView_polygonFillColor, Color.TRANSPARENT)
            strokePaint.color = attributes.getColor(R.styleable.PolygonView_polygonStrokeColor, Color.WHITE)
            // OK colors default to the non-OK ones just read, so setting only polygonFillColor to
            // green also gives OK results a green fill.
            hasFillOK = attributes.getColor(R.styleable.PolygonView_polygonFillColorOK, fillPaint.color) != Color.TRANSPARENT
            fillPaintOK.color = attributes.getColor(R.styleable.PolygonView_polygonFillColorOK, fillPaint.color)
            strokePaintOK.color = attributes.getColor(R.styleable.PolygonView_polygonStrokeColorOK, strokePaint.color)
            // One CornerPathEffect is shared by all paints except fillPaint, so a single radius
            // rounds the outline and progress stroke alike.
            val cornerRadius = attributes.getDimension(R.styleable.PolygonView_polygonCornerRadius, resources.getDimension(R.dimen.polygon_corner_radius))
            cornerEffect = CornerPathEffect(cornerRadius)
            strokePaintOK.pathEffect = cornerEffect
            fillPaintOK.pathEffect = cornerEffect
            strokePaint.pathEffect = cornerEffect
            autoSnapPaint.pathEffect = cornerEffect
            val strokeWidth = attributes.getDimension(R.styleable.PolygonView_polygonStrokeWidth, resources.getDimension(R.dimen.polygon_stroke_width))
            val autoSnapStrokeWidth = attributes.getDimension(R.styleable.PolygonView_autoSnappingProgressStrokeWidth, resources.getDimension(R.dimen.polygon_auto_snapping_progress_stroke_width))
            val autoSnapStrokeColor = attributes.getColor(R.styleable.PolygonView_autoSnappingProgressStrokeColor, autoSnapPaint.color)
            autoSnapPaint.strokeWidth = autoSnapStrokeWidth
            autoSnapPaint.color = autoSnapStrokeColor
            strokePaint.strokeWidth = strokeWidth
            strokePaintOK.strokeWidth = strokeWidth
            // Applied after both fill colors are known, because updateShadowLayers checks hasFill
            // and hasFillOK.
            drawShadows = attributes.getBoolean(R.styleable.PolygonView_drawShadows, false)
            updateShadowLayers(drawShadows)
        } finally {
            // Recycling in finally returns the TypedArray even when reading an attribute throws.
            attributes.recycle()
        }
    }

    /**
     * Expects points as x,y pairs with at least one pair; both paths are rewound and rebuilt from
     * scratch on each call.
     */
    private fun buildAutoSnapPath(points: FloatArray, autoSnappingProgress: Int) {
        @Suppress("NewApi")
        polygonPath.also {
            it.rewind()
            it.moveTo(points[0], points[1])
            // With eight floats this visits 2, 4 and 6, drawing to corners two to four before
            // close joins back to the first.
            for (i in 2..points.size -1 step 2) {
                it.lineTo(points[i], points[i+1])
            }
            it.close()
        }
        // The outline's length in pixels sets the dash sizes of the progress stroke.
        val measure = PathMeasure(polygonPath, false).length
        @Suppress("NewApi")
        autoSnapPath.also {
            it.rewind()
            val percent = autoSnappingProgress.toFloat() / autoSnapMax.toFloat()
            // At progress 0 the path stays empty after rewind, so nothing of the progress stroke
            // is drawn.
            if(autoSnappingProgress > 0) {
                it.addPath(polygonPath)
                // With progress 25 and a 400 px outline, percent is 0.25, giving a 100 px dash
                // then a 400 px gap, so a quarter of the outline is traced from its first corner.
                val dashEffect = DashPathEffect(floatArrayOf(percent * measure, measure), 0f)
                // The dash applies to the corner-rounded outline, so the partial stroke follows
                // the same rounded corners as the polygon.
                val comboPathEffect = ComposePathEffect(dashEffect, cornerEffect)
                autoSnapPaint.pathEffect = comboPathEffect
                it.rLineTo(0f, 0f)
            }
        }
    }

    /**
     * A black shadow of radius 35 goes on a stroke only when its state has no fill, shadows are on
     * and the device runs Android O or newer; otherwise any shadow is cleared.
     */
    @Suppress("NewApi")
    private fun updateShadowLayers(drawShadows: Boolean) {
        val canUseShadowLayers = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        if (!hasFill && drawShadows && canUseShadowLayers) {
            strokePaint.setShadowLayer(35f, 0f, 0f, Color.BLACK)
        } else {
            strokePaint.clearShadowLayer()
        }

        if (!hasFillOK && drawShadows && canUseShadowLayers) {
            strokePaintOK.setShadowLayer(35f, 0f, 0f, Color.BLACK)
        } else {
            strokePaintOK.clearShadowLayer()
        }
    }

    /**
     * Posted to the UI thread; a run already in progress keeps its duration and is not restarted.
     */
    override fun start(duration: Long) {
        post {
            if (!autoSnapAnimator.isRunning && autoSnapProgressEnabled) {
                autoSnapAnimator.duration = duration
                autoSnapAnimator.start()
            }
        }
    }

    /**
     * Resets progress so the next rebuild empties the progress stroke.
     */
    override fun stop() {
       post {
           autoSnapAnimator.cancel()
           autoSnappingProgress = 0
           invalidate()
       }
    }

    private var pathInitialized = false

    /**
     * Names each property by its index so the springs can read and write single coordinates of
     * points.
     */
    private class CoordinateProperty(private val coordinate: Int):
        FloatPropertyCompat<PolygonView>("coordinate$coordinate") {
        override fun getValue(view: PolygonView): Float {
            return view.points[coordinate]
        }

        override fun setValue(view: PolygonView, value: Float) {
            view.points[coordinate] = value
        }

    }

    /**
     * Corner coordinates as x,y pairs in order, changed by the springs and read when building the
     * path.
     */
    private var points = floatArrayOf(
        0f, 0f,
        1f, 0f,
        1f, 1f,
        0f, 1f
    )

    /**
     * Where each spring in animators is headed; rewritten by animatePoints for every new polygon.
     */
    private var targetPoints = floatArrayOf(
        0f, 0f,
        1f, 0f,
        1f, 1f,
        0f, 1f
    )
    private val strokePaint = Paint()
    private val fillPaint = Paint()
    private val strokePaintOK = Paint()
    private val fillPaintOK = Paint()
    private val autoSnapPaint = Paint()
    private val polygonPath = Path()
    private var hasFill = false
    private var hasFillOK = false
    private var drawShadows = false

    fun setAutoSnappingProgressStrokeColor(@ColorInt strokeColor: Int) {
        autoSnapPaint.color = strokeColor
        postInvalidate()
    }

    fun setAutoSnappingProgressStrokeWidth(@Px strokeWidth: Int) {
        autoSnapPaint.strokeWidth = strokeWidth.toFloat()
        postInvalidate()
    }

    /**
     * One new effect replaces the corner rounding on every paint that had it and on cornerEffect,
     * which later dash effects are composed with.
     */
    fun setCornerRadius(@Px cornerRadius: Int) {
        CornerPathEffect(cornerRadius.toFloat()).apply {
            strokePaintOK.pathEffect = this
            fillPaintOK.pathEffect = this
            strokePaint.pathEffect = this
            cornerEffect = this
            autoSnapPaint.pathEffect = this
        }
        postInvalidate()
    }

    fun setDrawShadows(drawShadows: Boolean) {
        this.drawShadows = drawShadows
        updateShadowLayers(drawShadows)

        postInvalidate()
    }

    /**
     * The shadow rule depends on fill, so it is run again after the fill state changes.
     */
    fun setFillColor(@ColorInt fillColor: Int) {
        hasFill = fillColor != Color.TRANSPARENT
        fillPaint.color = fillColor
        updateShadowLayers(drawShadows)

        postInvalidate()
    }

    fun setFillColorOK(@ColorInt fillColorOK: Int) {
        hasFillOK = fillColorOK != Color.TRANSPARENT
        fillPaintOK.color = fillColorOK
        updateShadowLayers(drawShadows)

        postInvalidate()
    }

    fun setStrokeColor(@ColorInt strokeColor: Int) {
        strokePaint.color = strokeColor
        postInvalidate()
    }


    fun setStrokeColorOK(@ColorInt strokeColorOK: Int) {
        strokePaintOK.color = strokeColorOK
        postInvalidate()
    }

    fun setStrokeWidth(@Px strokeWidth: Int) {
        strokePaint.strokeWidth = strokeWidth.toFloat()
        strokePaintOK.strokeWidth = strokeWidth.toFloat()
        postInvalidate()
    }

    /**
     * Must run on the UI thread, since it changes paints and animation state that drawing reads.
     */
    protected fun updateDetection(detectionResult: DetectionResult, frameOrientation: Int, polygon: List<PointF>) {
        this.detectionResult = detectionResult
        this.currentFillPaint = if(this.detectionResult == DetectionResult.OK) fillPaintOK else fillPaint
        this.currentStrokePaint = if(this.detectionResult == DetectionResult.OK) strokePaintOK else strokePaint
        this.currentFillVisible = if(this.detectionResult == DetectionResult.OK) hasFillOK else hasFill

        // Rotation is set before the polygon is mapped, so the new points use this frame's
        // orientation.
        polygonHelper.setRotation(frameOrientation)
        this.polygon = polygon
        // An empty polygon keeps the last drawn shape but clears pathInitialized, which hides the
        // polygon in onDraw and makes the next one start in place.
        if (polygon.isEmpty()) {
            pathInitialized = false
        } else {
            animatePoints(polygon)
        }
    }


    /**
     * The pulse runs only while attached, so no rebuilds or redraws happen for a detached view.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        pulseAnimator.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        pulseAnimator.cancel()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Fill is drawn first so the stroke and the progress stroke appear on top of it.
        if (pathInitialized) {
            if (currentFillVisible) {
                canvas.drawPath(polygonPath, currentFillPaint)
            }
            canvas.drawPath(polygonPath, currentStrokePaint)
            canvas.drawPath(autoSnapPath, autoSnapPaint)
        }
    }

    /**
     * Point mapping uses these bounds, so polygons mapped before the first layout use whatever
     * bounds the helper had before.
     */
    override fun onSizeChanged(width: Int, height: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(width, height, oldw, oldh)
        polygonHelper.setBounds(0,0, width, height)
    }

    /**
     * Holds the view so detection callbacks from other threads can be posted onto its UI thread.
     */
    private class ResultListener(private val view: PolygonView): FrameHandler {
        override fun onResult(result: Result2<DetectedFrame, LicenseException>): Boolean {
            // Failures are ignored and leave the last polygon on screen.
            if (result is Result2.Success) {
                val detected = result.value
                view.post(ResultRunnable(detected))

            }
            // Returns false for every result, success or not.
            return false
        }

        /**
         * Carries one detected frame to the UI thread and passes its result, orientation and
         * polygon to updateDetection.
         */
        private inner class ResultRunnable(private val detected: DetectedFrame): Runnable {
            override fun run() {
                view.updateDetection(detected.detectionResult, detected.frameOrientation, detected.polygon)

            }
        }
    }
}
