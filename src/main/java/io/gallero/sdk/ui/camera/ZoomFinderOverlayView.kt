/*
 * Overlays a finder rectangle on a camera preview and zooms it by scaling the whole view. When the
 * finder size is laid out, it computes the largest zoom that still fits the finder inside the
 * padded preview area, capped at maxZoomLevel, and re-applies the last requested zoom under that
 * cap. Sibling views that implement PreviewModeConfigurable are collected on attach and receive
 * each zoom that is applied.
 */
package io.gallero.sdk.ui.camera

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import io.gallero.sdk.camera.PreviewMode

class ZoomFinderOverlayView(
    context: Context, attr: AttributeSet?,
) : FinderOverlayView(context, attr) {

    companion object {
        const val maxZoomLevel = 10f
        const val defaultFinderHeight = 100
        const val defaultAspectRatio = 6.0
    }

    /**
     * Filled from sibling views in onAttachedToWindow and through addDelegate, and emptied on
     * detach; adding the same delegate twice keeps one entry.
     */
    private val delegates: MutableSet<PreviewModeConfigurable> = mutableSetOf()

    /**
     * Stays 1 until setInitialFinderViewSize runs, so an earlier setZoomLevel call is clamped to 1
     * while its request is remembered.
     */
    private var maxZoom = 1f
    private var requestedZoom = 1f
    private var currentZoom = 1f

    val zoomLevel: Float
        get() = currentZoom

    fun addDelegate(delegate: PreviewModeConfigurable) {
        delegates.add(delegate)
        delegate.setUiZoomLevel(zoomLevel)
    }

    fun removeDelegate(delegate: PreviewModeConfigurable) {
        delegates.remove(delegate)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Requires the parent to be a ViewGroup; the cast throws otherwise.
        val parentLayout = parent as ViewGroup
        for (i in 0 until parentLayout.childCount) {
            val view = parentLayout.getChildAt(i)
            if (view is PreviewModeConfigurable) {
                addDelegate(view)
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        delegates.clear()
    }

    override fun setInitialFinderViewSize() {
        var cameraViewWidth = measuredWidth
        var cameraViewHeight = measuredHeight

        // For FIT_IN the usable area shrinks to the sensor ratio: a 1000x2000 view (ratio 0.5)
        // with a 0.75 sensor keeps width 1000, and its height becomes 1333.
        if (initialPreviewMode == PreviewMode.FIT_IN) {
            val cameraSensorRatio = if (initialPreviewWidth != 0 && initialPreviewHeight != 0) {
                initialPreviewWidth.toDouble() / initialPreviewHeight
            } else {
                measuredWidth.toDouble() / measuredHeight
            }
            val cameraViewRatio = cameraViewWidth.toDouble() / cameraViewHeight
            if (cameraViewRatio < cameraSensorRatio) {
                cameraViewHeight = (cameraViewWidth / cameraSensorRatio).toInt()
            } else {
                cameraViewWidth = (cameraViewHeight * cameraSensorRatio).toInt()
            }
        }

        val availableFinderWidth = cameraViewWidth - minFinderPadding * 2
        val availableFinderHeight = cameraViewHeight - minFinderPadding * 2
        val aspectRatio = requiredAspectRatiosInternal?.firstOrNull()?.let { it.width / it.height } ?: defaultAspectRatio
        val finderViewHeight = if (fixedFinderHeightInPx < 0) defaultFinderHeight else fixedFinderHeightInPx
        val finderViewWidth = finderViewHeight * aspectRatio

        val maxZoomX = (availableFinderWidth.toFloat() / finderViewWidth.toFloat()).coerceIn(1f, maxZoomLevel)
        // The division is done in float, so 250 / 100 yields 2.5f.
        val maxZoomY = (availableFinderHeight.toFloat() / finderViewHeight.toFloat()).coerceIn(1f, maxZoomLevel)
        // The tighter axis sets the limit, so the scaled finder fits in both directions.
        maxZoom = minOf(maxZoomX, maxZoomY)
        // Re-applies the stored request against the new maxZoom. The request itself is kept
        // unclamped.
        setZoomLevel(requestedZoom)

        // Centering uses the full measured size, not the size reduced for FIT_IN.
        val topPadding = (measuredHeight - finderViewHeight) / 2
        val sidePadding = (measuredWidth - finderViewWidth.toInt()) / 2
        setPadding(sidePadding, topPadding, sidePadding, topPadding)

        updatePolygonYBound(topPadding)
        invalidate()
    }

    fun setZoomLevel(value: Float) {
        requestedZoom = value
        val zoom = value.coerceIn(1f, maxZoom)
        scaleX = zoom
        scaleY = zoom
        // Delegates are called before currentZoom is assigned, so zoomLevel read inside the
        // callback still returns the previous value.
        delegates.forEach { it.setUiZoomLevel(zoom) }
        currentZoom = zoom
    }
}
