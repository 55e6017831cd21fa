/*
 * Helpers that read and adjust legacy android.hardware.Camera parameters. They pick a picture size
 * by exact match, by aspect ratio or by largest area, check flash support and choose a focus mode.
 * Size searches rank candidates by pixel area through PictureSizeComparator. The focus helpers
 * only write focusMode on the passed Parameters and do nothing when it is null.
 */
package app.camera

import android.hardware.Camera
import java.util.Collections
import kotlin.math.abs

object CameraSettings {
    private const val ASPECT_TOLERANCE = 0.1

    /**
     * Orders sizes by pixel area with the smaller first; reversing it yields the largest first.
     */
    class PictureSizeComparator : Comparator<Camera.Size> {
        override fun compare(
            lhs: Camera.Size,
            rhs: Camera.Size,
        ): Int {
            val l = lhs.width * lhs.height
            val r = rhs.width * rhs.height
            return l - r
        }
    }

    private fun getSupportedFocusModes(parameters: Camera.Parameters?): List<String> =
        parameters?.supportedFocusModes ?: emptyList()

    @JvmStatic
    fun findPictureSize(
        parameters: Camera.Parameters,
        width: Int,
        height: Int,
    ): Camera.Size? {
        // Returns only an exact width and height match, so 1920x1080 does not match 1080x1920.
        for (size in parameters.supportedPictureSizes) {
            if (size.width == width && size.height == height) {
                return size
            }
        }
        return null
    }

    @JvmStatic
    fun findClosestPictureSize(
        displayOrientation: Int,
        width: Int,
        height: Int,
        parameters: Camera.Parameters,
        closeEnough: Double,
    ): Camera.Size? {
        var ratio = width.toDouble() / height
        // At 90 or 270 degrees the target ratio is inverted, so 1920x1080 gives 0.5625 instead of
        // 1.778.
        if (displayOrientation == 90 || displayOrientation == 270) {
            ratio = height.toDouble() / width
        }
        val supportedSizes = parameters.supportedPictureSizes
        // Sorting largest area first makes the loop stop at the biggest size whose ratio is within
        // closeEnough, not at the best-matching one.
        Collections.sort(
            supportedSizes,
            Collections.reverseOrder(PictureSizeComparator()),
        )
        var bestSize: Camera.Size? = null
        var smallestDx = Double.MAX_VALUE
        for (supportedSize in supportedSizes) {
            val dx: Double = supportedSize.width.toDouble() / supportedSize.height.toDouble() - ratio
            if (abs(dx) < smallestDx) {
                smallestDx = abs(dx)
                bestSize = supportedSize
            }
            // Example with ratio 1.778 and closeEnough 0.1: 4000x3000 gives dx 0.444 and is kept,
            // then 3840x2160 gives dx 0 and ends the search. With no dx under closeEnough, the
            // closest ratio overall wins, and a tie keeps the larger size.
            if (smallestDx < closeEnough) {
                break
            }
        }
        return bestSize
    }

    @JvmStatic
    fun findLargestPictureSize(parameters: Camera.Parameters): Camera.Size {
        var largest: Camera.Size? = null
        var largestArea = 0

        for (size in parameters.supportedPictureSizes) {
            val area = size.width * size.height
            if (largest == null || area > largestArea) {
                largest = size
                largestArea = area
            }
        }

        // Requires at least one supported size, because an empty list leaves largest null here.
        return largest!!
    }

    @JvmStatic
    fun findPictureSizeByAspect(
        sizes: List<Camera.Size>,
        targetAspect: Double,
    ): Camera.Size {
        val comparator = PictureSizeComparator()
        val candidates = mutableListOf<Camera.Size>()

        for (size in sizes) {
            val aspect: Double = size.width.toDouble() / size.height
            // With target 1.333, 4000x3000 (1.333) passes and 1920x1080 (1.778) does not. At least
            // one size must pass, since Collections.max rejects an empty list.
            if (abs(targetAspect - aspect) < ASPECT_TOLERANCE) {
                candidates.add(size)
            }
        }

        return Collections.max(candidates, comparator)
    }

    @JvmStatic
    fun supportsFlash(parameters: Camera.Parameters?): Boolean {
        if (parameters == null) {
            return false
        }
        val flashModes = parameters.supportedFlashModes

        // A list holding only FLASH_MODE_OFF counts as no flash.
        return flashModes != null &&
            flashModes.isNotEmpty() &&
            !(flashModes.size == 1 && flashModes[0] == Camera.Parameters.FLASH_MODE_OFF)
    }

    @JvmStatic
    fun enableAutoFocus(parameters: Camera.Parameters?) {
        if (parameters == null) {
            return
        }
        // Leaves the mode unchanged when auto focus is unsupported.
        if (getSupportedFocusModes(parameters).contains(Camera.Parameters.FOCUS_MODE_AUTO) &&
            parameters.focusMode != Camera.Parameters.FOCUS_MODE_AUTO
        ) {
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
        }
    }

    @JvmStatic
    fun enableContinuousFocus(parameters: Camera.Parameters?) {
        if (parameters == null) {
            return
        }

        val supportedModes = getSupportedFocusModes(parameters)

        // Preference order is continuous picture, then continuous video, then auto. With none of
        // them supported, the mode stays as it was.
        if (supportedModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            return
        }

        if (supportedModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
            return
        }

        if (supportedModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
        }
    }
}
