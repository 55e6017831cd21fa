package io.gallero.sdk.ui.camera

import android.graphics.PointF
import android.util.Size
import android.view.Display
import androidx.camera.core.CameraInfo
import androidx.camera.core.MeteringPointFactory
import androidx.camera.view.PreviewView

/**
 * Turns a touch on the preview view into a focus/metering point: the view's coordinates as
 * fractions of its size, clamped to the preview.
 */
internal class CameraModule(
    private val display: Display?,
    private val cameraInfo: CameraInfo,
    private val analysisResolution: Size?,
    private val scaleType: PreviewView.ScaleType,
    private val width: Int,
    private val height: Int
) : MeteringPointFactory() {

    override fun convertPoint(x: Float, y: Float): PointF =
        PointF(
            if (width > 0) (x / width).coerceIn(0f, 1f) else 0.5f,
            if (height > 0) (y / height).coerceIn(0f, 1f) else 0.5f
        )
}
