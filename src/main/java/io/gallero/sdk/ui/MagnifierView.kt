/*
 * Draws a round magnifying loupe over an image. setupMagnifier hands in the source image, and each
 * zoom point in fractional image coordinates makes the next draw paint a 2x zoomed circle around
 * that point, with an optional frame bitmap on top. The inner Loupe owns the source bitmap, a
 * clamped BitmapShader and its matrix, and recomputes fit scale and centering offsets when the
 * image or size changes. The frame bitmap is loaded on attach, and both bitmaps are recycled on
 * detach. After detach the loupe draws nothing until setupMagnifier supplies a new image.
 */
package io.gallero.sdk.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import kotlin.math.max
import lib.sdk.core.edit.R
import app.bitmap.BitmapUtils

class MagnifierView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var magnifierBitmap: Bitmap? = null
    private var zoomPoint: PointF? = null
    private val loupe = Loupe()

    private var magnifierDrawableResourceId = 0
    private var radius = 0f
    private var offset = 0f
    private var enableBounding: Boolean = false

    init {
        val attributes = context.theme.obtainStyledAttributes(attrs, R.styleable.MagnifierView, 0, 0)
        try {
            magnifierDrawableResourceId = attributes.getResourceId(
                R.styleable.MagnifierView_magnifierDrawable,
                0
            )
            // Radius and offset fall back to dimension resources when the attributes are absent.
            radius = attributes.getDimension(
                R.styleable.MagnifierView_radius,
                resources.getDimension(R.dimen.magnifier_radius)
            )

            offset = attributes.getDimension(
                R.styleable.MagnifierView_offset,
                resources.getDimension(R.dimen.magnifier_offset)
            )
            enableBounding = attributes.getBoolean(R.styleable.MagnifierView_enableBounding, true)
        } finally {
            attributes.recycle()
        }
    }

    /** helper class for creating a round loupe from bitmap*/
    private inner class Loupe {

        private val zoomFactor = 2.0f
        /**
         * This is the ratio of bitmap size to view size set by setViewSize, and it stays 0 until
         * both an image and a nonzero size are known.
         */
        private var scale = 0.0f
        private var viewWidth = 0
        private var viewHeight = 0

        /** bitmap shader for loupe*/
        private var shader: BitmapShader? = null

        /** shader paint for round loupe*/
        private var paint: Paint? = null

        /** magnification matrix for [shader]*/
        private val matrix = Matrix()

        /** offset of the scaled image inside the view*/
        private var offsetX = 0.0f
        private var offsetY = 0.0f

        private var rotation = 0.0f

        private var sourceBitmap: Bitmap? = null

        /**
         * Changes the bitmap in place, so it needs a mutable bitmap for Canvas. The stroke width 0
         * gives a hairline along the edges, and with CLAMP tiling this edge color is what shows
         * beyond the image border when zooming near it.
         */
        private fun drawOutline(bitmap: Bitmap?, outlineColor: Int): Bitmap? {
            if (bitmap != null) {
                val canvas = Canvas(bitmap)
                val paint = Paint()
                paint.color = outlineColor
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 0f
                canvas.drawRect(
                    0f,
                    0f,
                    (bitmap.width - 1).toFloat(),
                    (bitmap.height - 1).toFloat(),
                    paint
                )
            }
            return bitmap
        }

        /**
         * Numbers the bitmap quadrant that the point falls in, after the point is shifted by the
         * centering offsets: 1 is top-left, 2 top-right, 3 bottom-right and 4 bottom-left. With no
         * bitmap, the point counts as quadrant 1.
         */
        private fun isInRotatedQuadrant(point: PointF): Boolean {
            val quadrant = sourceBitmap.run {
                when {
                    this != null -> when {
                        (point.x + offsetX) < this.width shr 1 -> {
                            if ((point.y + offsetY) < this.height shr 1) 1 else 4
                        }

                        (point.y + offsetY) < this.height shr 1 -> 2
                        else -> 3
                    }

                    else -> null
                }
            } ?: 1

            // Subtracts the quarter turns in (360 - rotation). Rotation 0 gives 0 turns and
            // matches quadrant 1, rotation 270 gives 1 turn and matches quadrant 2, and rotation
            // 90 gives 3 turns and matches quadrant 4.
            return quadrant - (((360f - rotation) % 360) / 90f).toInt() == 1
        }

        /**
         * The bitmap passed to setImage belongs to the loupe from then on, and it is recycled on
         * the next setImage or on detach.
         */
        fun release() {
            sourceBitmap?.recycle()
            sourceBitmap = null
            paint = null
            shader = null
        }

        fun setRotation(rotation: Float) {
            this.rotation = rotation
        }

        fun setViewSize(width: Int, height: Int) {
            viewWidth = width
            viewHeight = height

            // Both setImage and onLayout call this, so whichever happens last does the computation
            // once both an image and a nonzero size exist.
            if (sourceBitmap != null && viewWidth != 0 && viewHeight != 0) {
                sourceBitmap!!.run {
                    // Fits the whole bitmap inside the view. For a 2000x1000 bitmap in a 1000x1000
                    // view, scale is max(2, 1) = 2 and the shown size is 1000x500, so offsetX is 0
                    // and offsetY is (1000-500)/2 = 250.
                    scale = max(
                        this.width.toFloat() / viewWidth.toFloat(),
                        this.height.toFloat() / viewHeight.toFloat()
                    )
                    offsetX = (viewWidth - this.width / scale) / 2
                    offsetY = (viewHeight - this.height / scale) / 2
                }
            }
        }

        fun setImage(bitmap: Bitmap?, rotation: Float, outsideColor: Int) {
            // Invalid bitmaps are ignored, and any previous image stays in place.
            if (!BitmapUtils.isValid(bitmap)) {
                return
            }

            if (shader != null) {
                release()
            }

            sourceBitmap = drawOutline(bitmap, outsideColor)
            sourceBitmap?.let {
                shader = BitmapShader(it, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                paint = Paint().apply {
                    shader = this@Loupe.shader
                }
            }
            this.rotation = rotation

            setViewSize(
                width = width - paddingLeft - paddingRight,
                height = height - paddingTop - paddingBottom
            )
        }

        fun drawLoupe(canvas: Canvas, zoomPointF: PointF) {
            sourceBitmap?.let {
                // zoomPointF is a fraction of the bitmap size: (0.5, 0.25) on a 400x800 bitmap
                // gives (200, 200) in bitmap pixels.
                val point =
                    PointF(
                        zoomPointF.x * it.width,
                        zoomPointF.y * it.height
                    )
                var offsetX = offset
                var offsetY = offset

                // When bounding is on and the point lies in the matching quadrant, the loupe moves
                // to the right edge and keeps offset as its margin. For a view 1080 wide with
                // radius 100 and offset 20, x becomes 1080-200-20 = 860.
                if (enableBounding && isInRotatedQuadrant(point)) {
                    offsetX = (this@MagnifierView.width - radius * 2) - offset
                }

                // Scales by 2, then shifts so the zoomed point lands on the circle centre. With
                // point.x 200, radius 100 and offsetX 20, the shift is -400+120 = -280, and
                // 200*2-280 = 120, the centre.
                matrix.setScale(zoomFactor, zoomFactor)
                matrix.postTranslate(
                    (-point.x * zoomFactor) + radius + offsetX,
                    (-point.y * zoomFactor) + radius + offsetY
                )
                shader?.setLocalMatrix(matrix)

                paint?.let { paint ->
                    canvas.save()
                    // Rotates around the circle's own centre to match the image; save and restore
                    // keep the frame bitmap below unrotated.
                    canvas.rotate(
                        rotation,
                        radius + offsetX,
                        radius + offsetY
                    )
                    canvas.drawCircle(
                        radius + offsetX,
                        radius + offsetY,
                        radius,
                        paint
                    )
                    canvas.restore()
                }

                magnifierBitmap?.let {
                    // The frame is drawn unscaled, with its top-left corner at the loupe's
                    // top-left corner.
                    canvas.drawBitmap(it, offsetX, offsetY, null)
                }
            }
        }

    }

    override fun dispatchDraw(canvas: Canvas) {
        // Let hierarchy handle children
        super.dispatchDraw(canvas)
        // Paint the magnification
        zoomPoint?.let { loupe.drawLoupe(canvas, it) } ?: canvas.drawColor(Color.TRANSPARENT)
    }

    // Just set the zoom point
    fun setZoomPoint(zoomPoint: PointF?) {
        // Passing null here has the same effect as clearZoomPoint.
        this.zoomPoint = zoomPoint
        invalidate()
    }

    fun clearZoomPoint() {
        zoomPoint = null
        invalidate()
    }

    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        magnifierBitmap = BitmapFactory.decodeResource(
            resources, magnifierDrawableResourceId, BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.ARGB_8888
            })

        // If decoding yields no bitmap and an id was set, the drawable is rendered into a bitmap
        // instead; with id 0 no frame is drawn.
        if (magnifierBitmap == null && magnifierDrawableResourceId != 0) {
            magnifierBitmap =
                BitmapUtils.drawableToBitmap(resources.getDrawable(magnifierDrawableResourceId))
        }
    }

    public override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Only the frame is reloaded on the next attach, because the loupe's image is dropped for
        // good here.
        magnifierBitmap?.recycle()
        magnifierBitmap = null
        loupe.release()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // This uses the same padded content size as setImage, so the fit scale matches the image
        // view's content area.
        loupe.setViewSize(
            width = width - paddingLeft - paddingRight,
            height = height - paddingTop - paddingBottom
        )
    }

    fun setEnableBounding(enableBounding: Boolean) {
        this.enableBounding = enableBounding
    }

    /**
     * Sets the image rotation.
     * This is needed to also rotate the magnifier image
     */
    fun setImageRotation(rotation: Float) {
        loupe.setRotation(rotation)
        invalidate()
    }

    /**
     * Copies the view's drawable into a bitmap and passes it to the loupe with the view's current
     * rotation and a black outline, then registers this magnifier with the view.
     */
    fun setupMagnifier(view: EditPolygonImageView) {
        view.drawable.let { drawable ->
            val bitmap = BitmapUtils.drawableToBitmap(drawable)
            loupe.setImage(bitmap, view.rotation, Color.BLACK)
        }
        view.setMagnifier(this)
    }
}
