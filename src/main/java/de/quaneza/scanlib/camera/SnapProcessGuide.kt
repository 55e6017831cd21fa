/*
 * Shows a text hint for each successfully detected frame and keeps the latest detection status for
 * other code to read. Each hint is chosen by detection status, and the text is set later on the UI
 * thread.
 */
package de.quaneza.scanlib.camera

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import de.quaneza.scanlib.R
import io.gallero.sdk.camera.Result2
import io.gallero.sdk.core.contourdetector.DetectionResult
import kotlin.jvm.JvmOverloads
import app.constants.LicenseException
import app.camera.contour.ContourDetectorFrameHandler

class SnapProcessGuide @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr), ContourDetectorFrameHandler.FrameHandler {

    /**
     * Holds the status of the last frame that returned Result2.Success. It starts as nothing detected.
     */
    var latestResult: DetectionResult = DetectionResult.ERROR_NOTHING_DETECTED

    /**
     * Results that are not Result2.Success leave both the text and latestResult unchanged.
     */
    override fun onResult(result: Result2<ContourDetectorFrameHandler.DetectedFrame, LicenseException>): Boolean {
        if (result is Result2.Success) {
            val detectionResult = result.value.detectionResult

            latestResult = detectionResult

            // Statuses with no hint of their own, such as OK_BUT_BAD_ASPECT_RATIO or
            // ERROR_NOTHING_DETECTED, get the default hint.
            val messageId: Int = when (detectionResult) {
                DetectionResult.OK -> R.string.scan_hint_ok
                DetectionResult.OK_BUT_TOO_SMALL -> R.string.scan_hint_too_small
                DetectionResult.OK_BUT_BAD_ANGLES -> R.string.scan_hint_bad_angles
                DetectionResult.ERROR_TOO_NOISY -> R.string.scan_hint_too_noisy
                DetectionResult.ERROR_TOO_DARK -> R.string.scan_hint_too_dark
                else -> R.string.scan_hint_default
            }

            val textMessage = context.getString(messageId)
            textMessage?.let {
                // Posting applies the text on the UI thread, where text views must be changed.
                post {
                    text = it
                }
            }

        }
        // Every result, success or not, returns false.
        return false
    }
}
