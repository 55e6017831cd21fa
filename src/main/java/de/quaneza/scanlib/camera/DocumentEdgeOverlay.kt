/*
 * Draws an animated four-sided outline over the camera view showing where the contour detector
 * found a document. For each successful frame, onResult picks target corners, either the detected
 * polygon or the whole unit square, and maps them from normalized coordinates to view pixels
 * through a rotation matrix cached per orientation. It then posts to the UI thread to retarget
 * eight spring animations, one per coordinate, plus an alpha fade starting from the current alpha.
 * The springs write into animatedCorners and invalidate the view, and onDraw joins the four points
 * into a closed outline in the success or error paint. onSizeChanged clears the cached orientation
 * so the matrix is rebuilt with the new dimensions.
 */
package de.quaneza.scanlib.camera

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View
import androidx.annotation.Nullable
import androidx.dynamicanimation.animation.FloatValueHolder
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import de.quaneza.scanlib.R
import de.quaneza.scanlib.imaging.DisplayUtils
import de.quaneza.scanlib.util.resolveThemeResourceId
import io.gallero.sdk.camera.Result2
import io.gallero.sdk.core.contourdetector.DetectionResult
import app.constants.LicenseException
import app.camera.contour.ContourDetectorFrameHandler

class DocumentEdgeOverlay: View, ContourDetectorFrameHandler.FrameHandler {

    companion object {
        /**
         * Eight floats: x and y for each of four corners.
         */
        private const val POINT_COUNT = 8
        /**
         * Length of the alpha fade in milliseconds.
         */
        private const val ANIM_DURATION = 200
    }

    private val errorColor: Int
    private val successColor: Int

    private val errorPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val successPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * -1 matches no frame orientation, so the next result always rebuilds the matrix.
     */
    private var lastRotation: Int = -1
    private val rotationMatrix = Matrix()

    private var documentDetected: Boolean = false
    /**
     * Ranges from 0 to 255; set by alphaAnimator and applied to the paint in onDraw.
     */
    private var overlayAlpha = 0

    // Four corners stored as consecutive x/y pairs
    private val targetCorners = FloatArray(POINT_COUNT)
    /**
     * onDraw reads these spring-driven values, not targetCorners, so corners glide instead of
     * jumping.
     */
    private val animatedCorners = FloatArray(POINT_COUNT)
    /**
     * Each spring captures its index, so coordinate i (x at even, y at odd) animates on its own.
     */
    private val cornerSprings: Array<SpringAnimation> = Array(POINT_COUNT) { i ->
        createCornerSpring(object : EdgeListener {
            override fun onUpdate(value: Float) {
                animatedCorners[i] = value
            }
        })
    }

    /**
     * Has no values until onResult sets them; it starts from the current alpha, so an interrupted
     * fade continues from where it stopped.
     */
    private val alphaAnimator: ValueAnimator = ValueAnimator().setDuration(ANIM_DURATION.toLong())

    /**
     * Only this two-argument constructor exists, so the view is meant to be created with
     * attributes, as in layout inflation.
     */
    constructor(context: Context, @Nullable attrs: AttributeSet) : super(context, attrs) {
        errorColor = context.getColor(context.resolveThemeResourceId(R.attr.scanEdgeErrorColor))
        successColor = context.getColor(context.resolveThemeResourceId(R.attr.scanEdgeSuccessColor))

        errorPaint.color = errorColor
        errorPaint.strokeWidth = DisplayUtils.dpToPixels(context, 4f)
        errorPaint.strokeCap = Paint.Cap.ROUND

        successPaint.color = successColor
        successPaint.strokeWidth = DisplayUtils.dpToPixels(context, 4f)
        successPaint.strokeCap = Paint.Cap.ROUND

        alphaAnimator.addUpdateListener {
            animator: ValueAnimator ->
            overlayAlpha = animator.animatedValue as Int
            invalidate()
        }
    }

    private fun createCornerSpring(listener: EdgeListener): SpringAnimation {
        // A damping ratio of 1 is critical damping, so corners settle on the target without
        // overshoot; the stiffness sets how quickly.
        val springForce = SpringForce()
            .setDampingRatio(1.0f)
            .setStiffness(200.0f)
        // FloatValueHolder animates a bare value with no object property; the listener copies each
        // value into animatedCorners.
        return SpringAnimation(FloatValueHolder())
            .setSpring(springForce)
            .addUpdateListener { _, value, _ ->
                listener.onUpdate(value)
                // Invalidations coalesce, so the eight springs still cause at most one redraw per
                // frame.
                invalidate()
            } as SpringAnimation
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The matrix scale uses width and height, so a size change must force a rebuild on the
        // next result.
        lastRotation = -1
    }

    override fun onResult(result: Result2<ContourDetectorFrameHandler.DetectedFrame, LicenseException>): Boolean {
        // Results that are not Result2.Success leave the overlay unchanged.
        if (result !is Result2.Success) {
            return false
        }

        val documentDetectionStatus = result.value.detectionResult

        // Every OK variant counts as detected, so the outline also shows for small, skewed or
        // badly proportioned documents; any other status fades it out.
        documentDetected = documentDetectionStatus == DetectionResult.OK
                || documentDetectionStatus == DetectionResult.OK_BUT_TOO_SMALL
                || documentDetectionStatus == DetectionResult.OK_BUT_BAD_ANGLES
                || documentDetectionStatus == DetectionResult.OK_BUT_BAD_ASPECT_RATIO

        // Maps normalized frame coordinates to view coordinates
        if (lastRotation != result.value.frameOrientation) {
            // Rotates about the centre of the unit square, then scales to the view, e.g. at 90
            // degrees the point (0,0) becomes (1,0) and then (width,0).
            rotationMatrix.setRotate(result.value.frameOrientation.toFloat(), 0.5f, 0.5f)
            rotationMatrix.postScale(width.toFloat(), height.toFloat())
            lastRotation = result.value.frameOrientation
        }

        val targetAlpha: Int
        if (!documentDetected) {
            // With nothing detected, the targets are the full unit square, so the outline springs
            // to the view edges while fading to alpha 0.
            targetCorners[0] = 0.0f
            targetCorners[1] = 0.0f
            targetCorners[2] = 1.0f
            targetCorners[3] = 0.0f
            targetCorners[4] = 1.0f
            targetCorners[5] = 1.0f
            targetCorners[6] = 0.0f
            targetCorners[7] = 1.0f
            targetAlpha = 0
        } else {
            // Copies the polygon points in order as x/y pairs into targetCorners.
            passDetectedQuadrilateral(result.value.polygon)

            targetAlpha = 255
        }

        // Maps the eight values in place from normalized coordinates to view pixels.
        rotationMatrix.mapPoints(targetCorners)
        // The copy keeps these values even if a later onResult overwrites targetCorners before the
        // posted block runs.
        val corners = targetCorners.copyOf()

        // Posting runs the animation updates on the UI thread, where SpringAnimation and
        // ValueAnimator have to be started.
        post {
            for (i in cornerSprings.indices) {
                cornerSprings[i].animateToFinalPosition(corners[i])
            }
            alphaAnimator.setIntValues(overlayAlpha, targetAlpha)
            alphaAnimator.start()
        }
        return false
    }

    override fun onDraw(canvas: Canvas) {
        // The colour follows the newest detection flag immediately while alpha is still fading, so
        // a lost document fades out in the error colour.
        val paint: Paint = if (documentDetected) {
            successPaint
        } else {
            errorPaint
        }

        paint.alpha = overlayAlpha
        var prevX = 0f
        var prevY = 0f
        // Stepping by two visits each corner, drawing lines from corner 1 to 2, 2 to 3 and 3 to 4.
        for (i in animatedCorners.indices step 2) {
            if (i > 0) {
                canvas.drawLine(prevX, prevY, animatedCorners[i], animatedCorners[i + 1], paint)
            }
            prevX = animatedCorners[i]
            prevY = animatedCorners[i + 1]
        }

        // Closes the outline from the fourth corner back to the first.
        canvas.drawLine(prevX, prevY, animatedCorners[0], animatedCorners[1], paint)
    }

    private fun passDetectedQuadrilateral(polygon: List<PointF>) {
        var index = 0
        polygon.forEach { point ->
            targetCorners[index++] = point.x
            targetCorners[index++] = point.y
        }
    }

    /**
     * Callback that lets each spring hand its new value to the array slot it owns.
     */
    private interface EdgeListener {
        fun onUpdate(value: Float)
    }
}
