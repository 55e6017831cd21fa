/*
 * Shows an image with an editable four-corner polygon on top of it. The user can drag single
 * corners or whole edges, dragged edges snap to supplied lines, and the image turns in 90-degree
 * steps with a scale animation. setPolygon supplies a unit-coordinate polygon and setLines
 * supplies snap lines; updateImageLayout runs on measure and whenever the drawable size changes,
 * computes the fit scales and centring offsets, and lets polygonHelper map the polygon into
 * view-space polygonPoints. The four corner PointF objects are shared by reference with the four
 * QuadCorners in polygonEdges, so moving a corner in onTouchEvent moves every edge touching it.
 * dispatchDraw paints edges, handles and the magnifier's zoom point, and reading polygon maps the
 * corners back to the original image scale.
 */
package io.gallero.sdk.ui

import android.animation.Animator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatImageView
import io.gallero.sdk.core.contourdetector.Line2D
import app.constants.SdkInitializer
import lib.shared.base.res.R
import app.device.PolygonUtils
import app.bitmap.BitmapUtils
import geometry.QuadTransform
import geometry.QuadTransform.QuadCorners
import app.viewfit.ViewFitHelper
import java.util.PriorityQueue
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil

/**
 * Selects a polygon on an image view and can be used to correct/define the corners/edges.
 * This view can rotate in 90 degree steps.
 *
 * @see [MagnifierView]
 */
class EditPolygonImageView : AppCompatImageView {
    /**
     * Notified at the end of each rotation animation; set to null on detach.
     */
    private var animationEndListener: AnimationEndListener? = null
    /**
     * Receives onFullPolygonSelectionChanged from updateFullPolygonSelected; set to null on detach
     * and not restored on re-attach.
     */
    private var dragListener: EditPolygonDragListener? = null
    /**
     * Receives the zoom point while a corner is dragged and the rotation after each turn; unlike
     * the listeners it is kept across detach.
     */
    private var magnifier: MagnifierView? = null

    /** Returns if the full polygon (the unit square) is selected or not. */
    var fullPolygonSelected = false
    /**
     * When false, onTouchEvent consumes every event without changing the polygon.
     */
    private var pointsDraggable = true
    /**
     * Margin of the fitted image inside the view, in pixels, on each side; polygonPoints are
     * stored relative to it and dispatchDraw translates by it. It stays 0 on an axis the image
     * fills.
     */
    private var imageOffsetX = 0f
    private var imageOffsetY = 0f
    /**
     * Made from pointDrawable and edgeDrawable on attach and recycled on detach; while null,
     * drawHandle draws nothing.
     */
    private var pointHandleBitmap: Bitmap? = null
    private var edgeHandleBitmap: Bitmap? = null
    /**
     * One of the objects held in polygonPoints, not a copy, so setting it in ACTION_MOVE moves
     * that corner and both edges sharing it; null when no corner is dragged.
     */
    private var draggedPoint: PointF? = null
    /**
     * Edge whose midpoint handle was hit on ACTION_DOWN; set only when the touch missed every
     * corner, and cleared on ACTION_UP or ACTION_CANCEL.
     */
    private var selectedEdge: QuadCorners? = null
    /**
     * Mean of the four corners, written by computeCentroid and read by the sortQueue comparator,
     * so it must be current before sorting.
     */
    private var centroidX = 0f
    private var centroidY = 0f
    private val initialScale = 1f

    /** Stores "virtual" lines on an image. A line is created by two points.  */
    private val horizontalLines = ArrayList<Line2D>()
    /**
     * ACTION_MOVE reads this list and horizontalLines at the index of the nearest entry in
     * verticalEdges or horizontalEdges, so each Line2D list and its edge list must keep the same
     * length and order.
     */
    private val verticalLines = ArrayList<Line2D>()
    /**
     * Line objects used only for distance tests while an edge is dragged; setLines rebuilds them
     * together with the Line2D lists.
     */
    private val horizontalEdges = ArrayList<QuadTransform.Line>()
    private val verticalEdges = ArrayList<QuadTransform.Line>()

    /** Touch position of the dragged edge handle.  */
    private val touchOffset = PointF()

    /** Edge start point saved before a drag step.  */
    private val savedPointA = PointF()

    /** Edge end point saved before a drag step.  */
    private val savedPointB = PointF()

    /** Sorting queue.  */
    private val sortQueue = PriorityQueue<PointF>(CORNER_COUNT,
        Comparator { lhs: PointF, rhs: PointF ->
            val lAngle = atan2(lhs.y.toDouble() - centroidY, lhs.x.toDouble() - centroidX)
            // Ordering by the atan2 angle around the centroid, from -π to π, puts the corners in
            // angular order, so consecutive entries form the outline.
            val rAngle = atan2(rhs.y.toDouble() - centroidY, rhs.x.toDouble() - centroidX)
            lAngle.compareTo(rAngle)
        })

    /** Cache values for scaling.  */
    private val matrixValues = FloatArray(9)
    /**
     * Hit square rebuilt on every ACTION_DOWN and tested against corners and edge midpoints.
     */
    private val touchRect = RectF()
    /**
     * Start at -1 so the first drawable always differs and triggers updateImageLayout in
     * onDrawableSizeChanged.
     */
    private var cachedIntrinsicWidth = -1
    private var cachedIntrinsicHeight = -1
    /**
     * After updateImageLayout, horizontalScale is 1 and verticalScale is the 90-degree fit scale
     * divided by the 0-degree fit scale, each taken with the view scale of that moment, i.e. the
     * factor applied when the image lies sideways.
     */
    private var verticalScale = 1f
    private var horizontalScale = 1f

    /** XML Attributes.  */
    private var touchThreshold = 0f
    private var edgeColor = Color.TRANSPARENT
    private var edgeColorOnLine = Color.TRANSPARENT
    private var pointDrawable: Drawable? = null
    private var edgeDrawable: Drawable? = null

    /** Draw Properties.  */
    private val edgePaint = Paint()
    private val edgeOnLinePaint = Paint()
    private val handlePaint = Paint()

    /*
    * Data Models.
    */
    private val polygonHelper = QuadTransform()
    /**
     * Caller's polygon in unit coordinates; empty until setPolygon runs, and while empty nothing
     * is drawn and polygonPoints is not scaled from it.
     */
    private var polygonList: List<PointF> = emptyList()
    /**
     * Corners in view pixels relative to the image offset; holds four entries from construction
     * on, which sortPolygonPoints only reorders.
     */
    private val polygonPoints = ArrayList<PointF>()
    /**
     * Edge i runs from corner i to corner i+1; third is the corner before i and fourth the one
     * opposite i, so an edge drag can rebuild both neighbouring edges as lines.
     */
    private val polygonEdges = ArrayList<QuadCorners>()

    private var edgeWidth = 0f
    /**
     * Side length in pixels of the touch hit square; half of it is the radius used in ACTION_DOWN.
     */
    private var handleSize = 0

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // Initialize model collections.
        for (i in 0 until CORNER_COUNT) {
            polygonPoints.add(PointF())
        }
        // Wires each edge to the shared PointF objects: for i = 0, start is p0, end p1, third p3
        // and fourth p2; updateEdges repeats this wiring after a re-sort.
        for (i in 0 until polygonPoints.size) {
            val edge = QuadCorners()
            edge.start = polygonPoints[i]
            edge.end = polygonPoints[(i + 1) % CORNER_COUNT]
            edge.third = polygonPoints[(i + CORNER_COUNT - 1) % CORNER_COUNT]
            edge.fourth = polygonPoints[(i + CORNER_COUNT - 2) % CORNER_COUNT]
            polygonEdges.add(edge)
        }

        // Load XML Attributes.
        check(isInEditMode || SdkInitializer.isInitialized()) { "Gallero SDK is not initialized. Please use GalleroSDKInitializer.class for the first SDK initialization." }
        val resources = context.theme
        val attributes = resources.obtainStyledAttributes(
            attrs,
            R.styleable.EditPolygonImageView,
            0,
            0
        )
        try {
            edgeColor = attributes.getColor(R.styleable.EditPolygonImageView_edgeColor, Color.TRANSPARENT)
            // Falls back to edgeColor, so snapped edges look like other edges unless a separate
            // colour is given.
            edgeColorOnLine =
                attributes.getColor(R.styleable.EditPolygonImageView_edgeColorOnLine, edgeColor)
            pointDrawable = attributes.getDrawable(R.styleable.EditPolygonImageView_pointDrawable)
            edgeDrawable = attributes.getDrawable(R.styleable.EditPolygonImageView_edgeDrawable)
            touchThreshold = attributes.getDimension(
                R.styleable.EditPolygonImageView_touchThreshold, getResources().getDimension(
                    R.dimen.edit_polygon_touch_threshold
                )
            )
            edgeWidth = attributes.getDimension(
                R.styleable.EditPolygonImageView_edgeWidth, getResources().getDimension(
                    R.dimen.edit_polygon_edge_width
                )
            )
            // getDimensionPixelSize yields whole pixels, which the Int handleSize shr 1 in
            // ACTION_DOWN relies on.
            handleSize = attributes.getDimensionPixelSize(
                R.styleable.EditPolygonImageView_handleSize, getResources().getDimensionPixelSize(
                    R.dimen.edit_polygon_handle_size
                )
            )
        } finally {
            // Recycled in finally so the TypedArray is released even if reading an attribute
            // throws.
            attributes.recycle()
        }

        // Set up the paints.
        edgePaint.setColor(edgeColor)
        edgePaint.setStyle(Paint.Style.STROKE)
        edgePaint.setStrokeWidth(edgeWidth)
        edgePaint.setAntiAlias(true)
        // SQUARE caps extend each stroke by half its width past its endpoints, so adjoining edges
        // overlap at the corners.
        edgePaint.setStrokeCap(Paint.Cap.SQUARE)
        edgeOnLinePaint.setColor(edgeColorOnLine)
        edgeOnLinePaint.setStyle(Paint.Style.STROKE)
        edgeOnLinePaint.setStrokeWidth(edgeWidth)
        edgeOnLinePaint.setAntiAlias(true)
        edgeOnLinePaint.setStrokeCap(Paint.Cap.SQUARE)
        handlePaint.setAntiAlias(true)
        // Filtering smooths the handle bitmaps when drawHandle scales them.
        handlePaint.isFilterBitmap = true
    }


    /** Returns the current scale based on an applied rotation.  */
    private fun getScaleForRotation(rotation: Float, rotateBy: Float): Float {
        // Worked example: rotation 0 and rotateBy 90 give delta 90 and fold 1, an odd fold, so
        // verticalScale is returned; rotation 90 and rotateBy 90 give 180 and fold 2, so
        // horizontalScale. A delta that is not a multiple of 90 gives a fractional fold and also
        // returns verticalScale.
        val delta = (rotation + rotateBy) % 360
        val fold = abs(delta) / 90
        val isEvenFold = fold % 2 == 0f
        return if (isEvenFold) horizontalScale else verticalScale
    }

    /** Clamps the point inside the Image.  */
    private fun clampPoint(point: PointF) {
        // Bounds are the image area, the view size minus the margin on both sides, in the same
        // offset-relative coordinates as polygonPoints; e.g. width 600 and imageOffsetX 50 allow x
        // from 0 to 500.
        point.set(
            point.x.coerceIn(
                0f,
                width.toFloat() - 2f * imageOffsetX
            ),
            point.y.coerceIn(
                0f,
                height.toFloat() - 2f * imageOffsetY
            )
        )
    }

    /** Updates the view after a new image was set.  */
    private fun updateImageLayout() {
        // Without a drawable, the previous offsets and scales are kept.
        val d = getDrawable() ?: return
        // Reset first so an axis the image fills ends with margin 0.
        imageOffsetX = 0f
        imageOffsetY = 0f
        imageMatrix.getValues(matrixValues)
        val dWidth = d.intrinsicWidth
        val dHeight = d.intrinsicHeight
        // The intrinsic size is multiplied by the current view scale, and the fit is computed for
        // 0 and 90 degrees so a later rotation knows its target scale.
        val intrinsic = RectF(
            0f, 0f,
            scaleX * dWidth,
            scaleY * dHeight
        )
        horizontalScale = scaleX * ViewFitHelper.computeFitScale(this, 0f, intrinsic)
        verticalScale = scaleY * ViewFitHelper.computeFitScale(this, 90f, intrinsic)
        // Worked example: a 1000-pixel-wide drawable at scale 0.5 in a 600-pixel view is 500 wide,
        // so imageOffsetX = (600 - 500) shr 1 = 50.
        if (horizontalScale * dWidth < width) {
            imageOffsetX =
                ((width - (dWidth.toFloat() * horizontalScale).toInt()) shr 1).toFloat()
        }
        // The vertical margin also uses horizontalScale, matching the size passed to setScale
        // below.
        if (horizontalScale * dHeight < height) {
            imageOffsetY =
                ((height - (dHeight * horizontalScale).toInt()) shr 1).toFloat()
        }
        // polygonHelper receives the displayed image size in pixels, rounded up.
        polygonHelper.setScale(
            ceil(dWidth.toDouble() * horizontalScale).toInt(),
            ceil(dHeight.toDouble() * horizontalScale).toInt()
        )

        // Reset scales for rotation animation.
        verticalScale /= horizontalScale
        horizontalScale = 1f
        // At 90, 270 or -90 degrees the image already lies sideways, so the new sideways factor is
        // applied at once.
        if (abs(getRotation() / 90 % 2) == 1f) {
            scaleX = verticalScale
            scaleY = verticalScale
        }

        // Update polygon.
        if (polygonList.isNotEmpty()) {
            polygonHelper.applyScale(polygonList, polygonPoints)
        }
    }

    /** Changes the edge back to the saved position.  */
    private fun applySavedPoints() {
        // Only the selected edge is restored; its corners are shared, so the neighbouring edges
        // follow. lineA is rebuilt because later intersections read it.
        val edge = selectedEdge ?: return
        edge.start.set(savedPointA)
        edge.end.set(savedPointB)
        edge.lineA.setFromPoints(edge.start, edge.end)
    }

    /** Calculates the centroid of the polygon.  */
    private fun computeCentroid() {
        var sumX = 0f
        var sumY = 0f
        for (i in 0 until CORNER_COUNT) {
            val point = polygonPoints[i]
            sumX += point.x
            sumY += point.y
        }
        // Plain mean of the four corners; e.g. (0,0), (100,0), (100,50), (0,50) give (50,25).
        centroidX = sumX / CORNER_COUNT
        centroidY = sumY / CORNER_COUNT
    }

    /** Detects if the [polygon], by default the [polygonList], has all the unit square points. */
    private fun updateFullPolygonSelected(polygon: List<PointF> = polygonList) {
        // PointF equality compares coordinates exactly, so the polygon counts as full only when
        // every point from PolygonUtils.getUnitSquare is present without rounding differences.
        val containsAllUnitSquarePoints = polygon.containsAll(PolygonUtils.getUnitSquare())
        // The listener fires only on a change, and before fullPolygonSelected is updated, so
        // inside the callback the property still holds the old value.
        if (fullPolygonSelected != containsAllUnitSquarePoints) {
            if (dragListener != null)
                dragListener!!.onFullPolygonSelectionChanged(containsAllUnitSquarePoints)
            fullPolygonSelected = containsAllUnitSquarePoints
        }
    }

    /** Updates the image layout when the drawable size changes.  */
    private fun onDrawableSizeChanged() {
        val drawable = getDrawable()
        if (drawable != null) {
            // dispatchDraw calls this on every frame; updateImageLayout runs only when the
            // intrinsic size differs from the cached one.
            if (drawable.intrinsicWidth != cachedIntrinsicWidth || drawable.intrinsicHeight != cachedIntrinsicHeight) {
                cachedIntrinsicWidth = drawable.intrinsicWidth
                cachedIntrinsicHeight = drawable.intrinsicHeight
                updateImageLayout()
            }
        }
    }

    /** Draws the [handle] bitmap at [point], rotated by [degrees].  */
    private fun drawHandle(canvas: Canvas, point: PointF, handle: Bitmap?, degrees: Float) {
        if (handle == null) return
        canvas.save()

        // Rotate
        if (degrees != 0f) {
            // Rotates about the handle centre so the bitmap turns in place, e.g. to follow an
            // edge's angle.
            canvas.rotate(degrees, point.x, point.y)
        }

        // Scale
        val scale = 1 / getScaleForRotation(getRotation(), 0f)
        canvas.scale(scale, scale, point.x, point.y)

        // Draw
        canvas.drawBitmap(
            handle,
            point.x - (handle.width shr 1),
            point.y - (handle.height shr 1), handlePaint
        )
        canvas.restore()
    }

    /**
     * Sorts the polygon points by their angle around the centroid.
     *
     * @return True if the points moved positions or false if the points are in the same order.
     */
    private fun sortPolygonPoints(): Boolean {
        // Exactly four points go in and four come out, so the queue is empty again after each
        // call.
        sortQueue.addAll(polygonPoints)
        var anyPointsMoved = false
        for (i in 0 until CORNER_COUNT) {
            val point = sortQueue.remove()
            // != compares PointF coordinates, so this flags any change in the order of distinct
            // corners.
            if (point != polygonPoints[i]) {
                anyPointsMoved = true
            }
            // Only references are reordered; the same four objects stay in the list, so
            // draggedPoint still points at the dragged corner.
            polygonPoints[i] = point
        }
        return anyPointsMoved
    }

    /** Updates the polygon [polygonEdges].  */
    private fun updateEdges() {
        // Re-wires edge i to span corners i and i+1 again, with the same third and fourth
        // neighbours as in the constructor.
        for (i in 0..3) {
            val edge = polygonEdges[i]
            edge.start = polygonPoints[i]
            edge.end = polygonPoints[(i + 1) % CORNER_COUNT]
            edge.third = polygonPoints[(i + CORNER_COUNT - 1) % CORNER_COUNT]
            edge.fourth = polygonPoints[(i + CORNER_COUNT - 2) % CORNER_COUNT]
        }
    }

    /** Recalculates [polygonPoints] after a modification.  */
    private fun recalculatePolygon() {
        // The centroid must come first because the sortQueue comparator reads it. Edges are
        // rewired only when the order changed, e.g. when a corner is dragged past a neighbour.
        computeCentroid()
        if (sortPolygonPoints()) {
            updateEdges()
        }
    }

    val isPointsDraggable: Boolean
        /** Returns true if the points are draggable.  */
        get() = pointsDraggable

    /**
     * Clockwise rotates the Image by 90 degree.
     * An animation is executed per rotation.
     */
    fun rotateClockwise() {
        val rotation = getRotation()
        // While an animation runs the rotation is not a multiple of 90, so further calls are
        // ignored until it ends.
        if (rotation % 90 != 0f) return
        // The scale is chosen for the rotation after the turn, so scale and rotation animate
        // together.
        val targetScale = getScaleForRotation(rotation, 90f)
        animate().rotationBy(90f)
            .scaleX(targetScale)
            .scaleY(targetScale)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                // Runs once the turn finishes: the magnifier gets the final rotation, then the
                // listener is told, then the view redraws.
                override fun onAnimationEnd(animation: Animator) {
                    magnifier?.setImageRotation(getRotation())
                    animationEndListener?.onEditAnimationEnd()
                    invalidate()
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            }).start()
    }

    /**
     * Counter-Clockwise rotates the Image by 90 degree.
     * An animation is executed per rotation.
     */
    fun rotateCounterClockwise() {
        val rotation = getRotation()
        if (rotation % 90 != 0f) return
        // Mirrors rotateClockwise with -90; from 0 degrees the target is -90, an odd fold, so
        // verticalScale is used.
        val targetScale = getScaleForRotation(rotation, -90f)
        animate().rotationBy(-90f)
            .scaleX(targetScale)
            .scaleY(targetScale)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    magnifier?.setImageRotation(getRotation())
                    animationEndListener?.onEditAnimationEnd()
                    invalidate()
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            .start()
    }

    override fun dispatchDraw(canvas: Canvas) {
        // The overlay is drawn after the image. The drawable size is checked on every frame so
        // offsets and scales are current before drawing.
        super.dispatchDraw(canvas)

        // Update view state.
        onDrawableSizeChanged()

        // Draw edges and points for resizing.
        if (polygonList.isNotEmpty()) {
            canvas.save()
            // Shifts the canvas by the image margins, so polygonPoints, which are relative to the
            // image, land on the image.
            canvas.translate(imageOffsetX, imageOffsetY)

            // Draw edges
            for (quad in polygonEdges) {
                // valid marks an edge that snapped to a line on its last move; such edges use the
                // on-line paint.
                canvas.drawLine(
                    quad.start.x, quad.start.y,
                    quad.end.x, quad.end.y,
                    if (quad.valid) edgeOnLinePaint else edgePaint
                )
            }

            // Draw the dragged point handle
            if (draggedPoint != null) {
                // While a corner is dragged, only its handle is shown and the magnifier follows
                // it.
                drawHandle(canvas, draggedPoint!!, pointHandleBitmap, 0f)

                // Magnifier
                canvas.save()
                canvas.translate(-imageOffsetX, -imageOffsetY)
                if (magnifier != null) {
                    // The zoom point is the corner as a fraction of the image area; e.g. x 250 in
                    // a 500-pixel-wide image gives 0.5.
                    magnifier!!.setZoomPoint(
                        PointF(
                            draggedPoint!!.x / (width.toFloat() - 2f * imageOffsetX),
                            draggedPoint!!.y / (height.toFloat() - 2f * imageOffsetY)
                        )
                    )
                }
                canvas.restore()
            } else if (selectedEdge != null) {
                // While an edge is dragged, only its handle is drawn, at the edge midpoint and
                // turned to the edge angle.
                val quadEdge = selectedEdge!!
                val midpoint = quadEdge.computeMidpoint()
                val angle = quadEdge.computeAngle()
                drawHandle(canvas, midpoint, edgeHandleBitmap, angle)
            } else {
                // Draw edge handles
                for (quad in polygonEdges) {
                    val midpoint = quad.computeMidpoint()
                    val angle = quad.computeAngle()
                    drawHandle(canvas, midpoint, edgeHandleBitmap, angle)
                }

                // Draw point handles
                for (point in polygonPoints) {
                    // Point handles are drawn after the edge handles, so they appear on top.
                    drawHandle(canvas, point, pointHandleBitmap, 0f)
                }
            }
            canvas.restore()
        }
    }

    val polygon: List<PointF>
        /** Returns the polygon on the original image scale.  */
        get() {
            // With no polygon set, the empty list is returned unchanged.
            if (polygonPoints.isNotEmpty() && polygonList.isNotEmpty()) {
                // Reverse direction of applyScale in updateImageLayout and setPolygon: view-space
                // polygonPoints are the source and polygonList the target.
                polygonHelper.revertScale(polygonPoints, polygonList)
            }
            return polygonList
        }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Made on every attach because onDetachedFromWindow recycles them.
        if (pointDrawable != null) {
            pointHandleBitmap = BitmapUtils.drawableToBitmap(pointDrawable!!)
        }
        if (edgeDrawable != null) {
            edgeHandleBitmap = BitmapUtils.drawableToBitmap(edgeDrawable!!)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Recycled bitmaps must not be drawn; onAttachedToWindow replaces them on the next attach.
        if (pointHandleBitmap != null) {
            pointHandleBitmap!!.recycle()
        }
        if (edgeHandleBitmap != null) {
            edgeHandleBitmap!!.recycle()
        }
        // Listeners are dropped on detach and must be set again after re-attaching; magnifier is
        // kept.
        animationEndListener = null
        dragListener = null
    }

    /**
     * Only forwards to the superclass; size changes reach updateImageLayout through onMeasure and
     * dispatchDraw.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Recomputes the fit, offsets and scaled polygon after every measure pass.
        updateImageLayout()
    }

    /**
     * Returns true without acting when editing is off, so the gesture is still consumed. Only
     * ACTION_DOWN, ACTION_MOVE, ACTION_UP and ACTION_CANCEL are handled here.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Check enable-ness.
        if (!pointsDraggable) return true

        // Check for any drag effects.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Worked example: handleSize 48 gives radius 24; a touch at (120, 200) with
                // offsets (50, 0) gives the hit square from (46, 176) to (94, 224) in image
                // coordinates. The indexed assignment calls RectF.set(left, top, right, bottom).
                val handleRadius = handleSize shr 1
                touchRect[event.x - imageOffsetX - handleRadius.toFloat(),
                        event.y - imageOffsetY - handleRadius.toFloat(),
                        event.x - imageOffsetX + handleRadius.toFloat()] =
                    event.y - imageOffsetY + handleRadius.toFloat()


                // Iterate corners.
                for (point in polygonPoints) {
                    // Corners are tested before edges, so a touch covering both picks the corner;
                    // among several hits the first in list order wins.
                    if (touchRect.contains(point.x, point.y)) {
                        draggedPoint = point
                        invalidate()
                        return true
                    }
                }

                // Iterate edges.
                for (quadEdge in polygonEdges) {
                    val midpoint = quadEdge.computeMidpoint()
                    if (touchRect.contains(midpoint.x, midpoint.y)) {
                        selectedEdge = quadEdge
                        // sideA and sideB hold the last raw touch position, from which ACTION_MOVE
                        // computes the finger's movement.
                        quadEdge.sideA = event.x
                        quadEdge.sideB = event.y
                        // lineB runs through the start corner and the previous corner, lineC
                        // through the end corner and the opposite corner, i.e. along the two
                        // neighbouring edges; both stay fixed for the whole drag.
                        quadEdge.lineB.setFromPoints(quadEdge.start, quadEdge.third)
                        quadEdge.lineC.setFromPoints(quadEdge.end, quadEdge.fourth)
                        // The handle's position starts at the edge midpoint and then moves by
                        // finger deltas.
                        touchOffset.set(midpoint)
                        invalidate()
                        return true
                    }
                }
                // Returning false on ACTION_DOWN means the rest of this gesture is not delivered
                // to the view.
                return false
            }

            MotionEvent.ACTION_MOVE -> {
                val point = draggedPoint
                val edge = selectedEdge
                if (point != null) {
                    // The corner follows the finger in image coordinates, is clamped, and the
                    // corners are re-sorted, which may rewire edges.
                    point.set(
                        event.x - imageOffsetX,
                        event.y - imageOffsetY
                    )
                    clampPoint(point)
                    recalculatePolygon()
                    invalidate()
                } else if (edge != null) {
                    // Move the touch point by the finger's movement.
                    val deltaX = event.x - edge.sideA
                    // Delta since the last completed step; e.g. sideA 100 and event.x 112 move the
                    // handle 12 pixels right.
                    val deltaY = event.y - edge.sideB
                    touchOffset.offset(deltaX, deltaY)

                    // Save the edge, then find the line nearest to the touch point.
                    savedPointA.set(edge.start)
                    // Saved so that a failed intersection below can undo this step.
                    savedPointB.set(edge.end)
                    var distance: Double = Double.MAX_VALUE
                    var candidateLine: Line2D? = null

                    // Horizontal edges snap to horizontal lines, all others to vertical lines.
                    if (edge.isHorizontal()) {
                        for (i in 0 until horizontalEdges.size) {
                            // The nearest entry in horizontalEdges selects the Line2D at the same
                            // index in horizontalLines.
                            val testDistance = horizontalEdges[i].distanceTo(touchOffset)
                            if (testDistance < distance) {
                                distance = testDistance
                                candidateLine = horizontalLines[i]
                            }
                        }
                    } else {
                        for (i in 0 until verticalEdges.size) {
                            val testDistance = verticalEdges[i].distanceTo(touchOffset)
                            if (testDistance < distance) {
                                distance = testDistance
                                candidateLine = verticalLines[i]
                            }
                        }
                    }
                    // Snaps only when strictly nearer than touchThreshold; the edge takes both
                    // endpoints of that line and is marked valid for the on-line colour.
                    if (candidateLine != null && distance < touchThreshold) {
                        edge.start.set(candidateLine.start)
                        edge.end.set(candidateLine.end)
                        edge.valid = true
                    } else {
                        edge.valid = false
                        // Move the edge so that its handle follows the touch point.
                        val edgeCenter = edge.computeMidpoint()
                        // Shifts both endpoints by the same vector, so the midpoint lands on
                        // touchOffset and the edge keeps its direction.
                        val pointShiftX = touchOffset.x - edgeCenter.x
                        val pointShiftY = touchOffset.y - edgeCenter.y
                        edge.start.offset(pointShiftX, pointShiftY)
                        edge.end.offset(pointShiftX, pointShiftY)
                    }
                    // Each corner then moves to where this new edge line crosses a fixed
                    // neighbouring line, so the corners slide along the neighbouring edges.
                    edge.lineA.setFromPoints(edge.start, edge.end)

                    // Move the corners to the intersections with the neighbouring edges.
                    val cornerIntersection = edge.lineA.intersectWith(edge.lineB)
                    // NaN means no usable intersection, such as with parallel lines. The edge is
                    // then restored and the event reported as unhandled, and sideA and sideB keep
                    // the older position, so the next delta includes this step's movement as well.
                    if (java.lang.Float.isNaN(cornerIntersection.x) || java.lang.Float.isNaN(
                            cornerIntersection.y
                        )
                    ) {
                        applySavedPoints()
                        return false
                    }
                    edge.start.set(cornerIntersection)
                    val endIntersection = edge.lineA.intersectWith(edge.lineC)
                    if (java.lang.Float.isNaN(endIntersection.x) || java.lang.Float.isNaN(
                            endIntersection.y
                        )
                    ) {
                        applySavedPoints()
                        return false
                    }
                    edge.end.set(endIntersection)
                    // Intersections can fall outside the image, so both corners are clamped
                    // afterwards.
                    clampPoint(edge.start)
                    clampPoint(edge.end)

                    // Updated only after a successful step.
                    edge.sideA = event.x
                    edge.sideB = event.y
                    invalidate()
                }
                if (polygonList.isNotEmpty()) {
                    // Maps the corners back into fresh PointF objects, leaving polygonList
                    // untouched, and checks whether the result is the full unit square.
                    updateFullPolygonSelected(polygonPoints.map { PointF() }.also { polygonHelper.revertScale(polygonPoints, it) })
                }
                return true
            }

            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_UP -> {
                // Ends any drag and clears the magnifier's zoom point.
                draggedPoint = null
                selectedEdge = null
                if (magnifier != null) {
                    magnifier!!.clearZoomPoint()
                }
                invalidate()
                return true
            }

            else -> {
                // Other actions, such as those for additional pointers, go to the default
                // handling.
                return super.onTouchEvent(event)
            }
        }
    }


    fun setEdgeColor(@ColorInt color: Int) {
        // Takes effect on the next redraw, since no invalidate is called here.
        edgePaint.color = color
    }

    /** Updates the color for edges lying on a line.  */
    fun setEdgeColorOnLine(@ColorInt edgeColor: Int) {
        edgeOnLinePaint.color = edgeColor
    }

    /** Updates the size of edge lines.  */
    fun setEdgeWidth(edgeWidth: Float) {
        // Stored and applied to both paints; visible from the next redraw.
        this.edgeWidth = edgeWidth
        edgePaint.strokeWidth = edgeWidth
        edgeOnLinePaint.strokeWidth = this.edgeWidth
    }

    /** Sets the listener that is informed when the edit animation is done.  */
    fun setEditPolygonAnimationEndListener(editPolygonAnimationEndListener: AnimationEndListener?) {
        animationEndListener = editPolygonAnimationEndListener
    }

    /** Sets the listener that is informed when [fullPolygonSelected] changes.  */
    fun setEditPolygonDragListener(editPolygonDragListener: EditPolygonDragListener?) {
        dragListener = editPolygonDragListener
    }

    /** Informs when the edit animation is done.  */
    interface AnimationEndListener {
        /** Informs when the edit animation is done.  */
        fun onEditAnimationEnd()
    }

    /** Interface to listen for changes of the full polygon selection.  */
    interface EditPolygonDragListener {
        /** Informs when the full polygon selection changed.  */
        fun onFullPolygonSelectionChanged(isFullPolygonSelected: Boolean)
    }

    /** Sets the magnifier that displays the currently dragged point.  */
    fun setMagnifier(magnifier: MagnifierView?) {
        this.magnifier = magnifier
        invalidate()
    }

    /** Enables or disables dragging of points and edges.  */
    fun setPointsDraggable(pointsDraggable: Boolean) {
        this.pointsDraggable = pointsDraggable
    }

    /** Sets the polygon for the current image.
     *
     * @param newPolygon The polygon in unit coordinates for the current image dimensions.
     */
    fun setPolygon(newPolygon: List<PointF>) {
        // Posted to the view's message queue, so the polygon is applied later on the UI thread
        // after work already queued; an empty list is ignored and the previous polygon stays.
        post {
            if (newPolygon.isNotEmpty()) {
                // The caller's list is kept, not copied.
                this.polygonList = newPolygon
                if (polygonPoints.isNotEmpty()) {
                    polygonHelper.applyScale(newPolygon, polygonPoints)
                }
                // Compares the new unit polygon with the unit square and notifies the drag
                // listener on change.
                updateFullPolygonSelected()
                invalidate()
            }
        }
    }

    /** Sets the rotation of the bitmap. Only in 90 degree steps possible.  */
    override fun setRotation(rotation: Float) {
        // As in the rotate methods, only multiples of 90 are accepted; other values are ignored
        // without rotating.
        if (rotation % 90 != 0f) return
        // Worked example: from 90 to 180, rotateBy is -90, so delta = 0 and horizontalScale is
        // applied; from 0 to 90, delta = -90 and verticalScale is applied. Only the parity of the
        // fold matters.
        val rotateBy = getRotation() - rotation
        val targetScale = getScaleForRotation(getRotation(), rotateBy)
        magnifier?.setImageRotation(rotation)
        // The scale is set before the rotation itself is passed to the superclass.
        scaleX = targetScale
        scaleY = targetScale
        invalidate()
        super.setRotation(rotation)
    }

    /**
     * Defines the [horizontalLines] and [verticalLines] that dragged edges snap to.
     *
     * @param horizontalLines Horizontal lines
     * @param verticalLines Vertical lines
     */
    fun setLines(horizontalLines: List<Line2D>, verticalLines: List<Line2D>) {
        // Posted like setPolygon, so the lines are transformed with the polygonHelper scale in
        // effect when the runnable runs.
        post {
            // Copy, scale and set every horizontal line.
            val transformedLines: MutableList<Line2D> = ArrayList(horizontalLines.size)
            // Each line is copied into new PointF objects, so the caller's points are not shared
            // with this view's lists.
            for ((start, end) in horizontalLines) {
                transformedLines.add(
                    Line2D(
                        PointF(start.x, start.y),
                        PointF(end.x, end.y)
                    )
                )
            }
            this@EditPolygonImageView.horizontalLines.clear()
            // Snap targets come from polygonHelper.transformLines applied to the copies.
            this@EditPolygonImageView.horizontalLines.addAll(
                polygonHelper.transformLines(
                    transformedLines
                )
            )
            horizontalEdges.clear()
            // Distance-test lines are built from the same copied list after transformLines has
            // been given it, iterating in that list's order.
            for ((start, end) in transformedLines) {
                val hEdge = QuadTransform.Line()
                hEdge.setFromPoints(start, end)
                this@EditPolygonImageView.horizontalEdges.add(hEdge)
            }
            // Copy, scale and set every vertical line.
            val transformedVerticals: MutableList<Line2D> = ArrayList(verticalLines.size)
            // Vertical lines go through the same copy, transform and edge-building steps.
            for ((start, end) in verticalLines) {
                transformedVerticals.add(
                    Line2D(
                        PointF(start.x, start.y),
                        PointF(end.x, end.y)
                    )
                )
            }
            this@EditPolygonImageView.verticalLines.clear()
            this@EditPolygonImageView.verticalLines.addAll(
                polygonHelper.transformLines(
                    transformedVerticals
                )
            )
            this@EditPolygonImageView.verticalEdges.clear()
            for ((start, end) in transformedVerticals) {
                val vEdge = QuadTransform.Line()
                vEdge.setFromPoints(start, end)
                this@EditPolygonImageView.verticalEdges.add(vEdge)
            }
        }
    }

    companion object {
        private const val CORNER_COUNT = 4

        @JvmStatic
        fun getDefaultPolygon(): MutableList<PointF> = DefaultPolygonList()

        /** The unit square as a list of its four corners.  */
        private class DefaultPolygonList : ArrayList<PointF>() {
            init {
                this.add(PointF(0.0f, 0.0f))
                this.add(PointF(1.0f, 0.0f))
                this.add(PointF(1.0f, 1.0f))
                this.add(PointF(0.0f, 1.0f))
            }
        }
    }
}
