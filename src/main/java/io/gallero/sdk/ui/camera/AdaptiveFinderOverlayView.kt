/*
 * Keeps the finder overlay's padding matched to whichever configured aspect ratio is closest to
 * the shape of the document detected in camera frames. Each successful result from
 * contourDetectorFrameHandler goes to updateFinder. updateFinder works out the area of the preview
 * that is actually shown, picks the closest ratio and computes centred paddings. It then posts
 * animatePadding, which swaps in a fresh AnimatorSet that tweens all four padding sides over 200
 * ms. While that set runs, new detections are ignored, so the finder does not jitter between
 * frames.
 */
package io.gallero.sdk.ui.camera

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import app.constants.LicenseException
import app.camera.contour.ContourDetectorFrameHandler
import app.device.PolygonUtils
import io.gallero.sdk.camera.PreviewMode
import io.gallero.sdk.camera.Result2
import io.gallero.sdk.core.contourdetector.DetectionResult
import kotlin.math.abs

/**
 * Adaptive finder overlay: it listens for detected rectangles and animates its padding
 * to the required aspect ratio closest to the detected rectangle
 */
open class AdaptiveFinderOverlayView(
    context: Context,
    attr: AttributeSet?
) : FinderOverlayView(context, attr) {

    /**
     * Replaced on every animation. updateFinder checks isRunning here to skip frames that arrive
     * mid-animation.
     */
    private var animatorSet: AnimatorSet = AnimatorSet()

    /**
     * Tweens left/right padding to paddingLeftRight and top/bottom padding to paddingTopBottom. It
     * returns at once if all four sides already match, so repeated identical detections start no
     * animation.
     */
    private fun animatePadding(paddingLeftRight: Int, paddingTopBottom: Int) {
        if (paddingRight == paddingLeftRight && paddingLeft == paddingLeftRight && paddingTop == paddingTopBottom && paddingBottom == paddingTopBottom) {
            return
        }
        // Each animator's listener changes only its own side and reads the live values of the
        // other three. This lets the four animators run together without overwriting each other.
        val horAnimRight =
            ValueAnimator.ofInt(paddingRight, paddingLeftRight).apply {
                addUpdateListener {
                    setPadding(
                        paddingLeft,
                        paddingTop,
                        it.animatedValue as Int,
                        paddingBottom,
                    )
                }
            }
        val horAnimLeft =
            ValueAnimator.ofInt(paddingLeft, paddingLeftRight).apply {
                addUpdateListener {
                    setPadding(
                        it.animatedValue as Int,
                        paddingTop,
                        paddingRight,
                        paddingBottom,
                    )
                }
            }
        val verAnimTop =
            ValueAnimator.ofInt(paddingTop, paddingTopBottom).apply {
                addUpdateListener {
                    setPadding(
                        paddingLeft,
                        it.animatedValue as Int,
                        paddingRight,
                        paddingBottom,
                    )
                }
            }
        // Only the bottom animator pushes the value to the finder and redraws. It runs for the
        // same duration as the other three, so one call per tick covers them all.
        val verAnimBottom =
            ValueAnimator.ofInt(paddingBottom, paddingTopBottom).apply {
                addUpdateListener {
                    setPadding(
                        paddingLeft,
                        paddingTop,
                        paddingRight,
                        it.animatedValue as Int,
                    )
                    updateFinderPadding(it.animatedValue as Int)
                    invalidate()
                }
            }
        // The old set is ended and cancelled before a new one replaces it, so its animators cannot
        // keep writing padding alongside the new ones.
        animatorSet.end()
        animatorSet.cancel()
        animatorSet = AnimatorSet()
        animatorSet.apply {
            playTogether(horAnimRight, horAnimLeft, verAnimTop, verAnimBottom)
            duration = 200L
            start()
        }
    }

    fun updateFinder(
        requiredAspectRatios: List<FinderAspectRatio>,
        detectionResult: DetectionResult,
        frameWidth: Int,
        frameHeight: Int,
        frameOrientation: Int,
        polygon: List<PointF>,
    ) {
        // A fixed finder size in pixels turns off adaptive resizing entirely.
        if (fixedFinderWidthInPx > 0 && fixedFinderHeightInPx > 0) return
        // An empty list keeps the ratios stored by an earlier call rather than clearing them.
        if (requiredAspectRatios.isNotEmpty()) setRequiredAspectRatiosInternal(requiredAspectRatios)
        val aspectRatios = this.requiredAspectRatios
        // No update happens unless there is at least one stored ratio, no animation is running and
        // a polygon was detected.
        if (aspectRatios != null && aspectRatios.isNotEmpty() && !animatorSet.isRunning && polygon.isNotEmpty()) {
            if (
                detectionResult == DetectionResult.OK ||
                detectionResult == DetectionResult.OK_BUT_BAD_ANGLES ||
                detectionResult == DetectionResult.OK_BUT_BAD_ASPECT_RATIO ||
                detectionResult == DetectionResult.OK_BUT_TOO_SMALL ||
                detectionResult == DetectionResult.OK_OFF_CENTER
            ) {
                // the displayed area of the finder overlay with enabled FIT_IN preview mode
                // differs from the view's width and height: it is fitted into the view keeping
                // the frame aspect ratio, e.g., a view of 100x150 pixels with a 0.5 frame
                // aspect ratio displays an area of 75x150 pixels

                // calculating the displayed area size:
                val displayedWidth: Int
                val displayedHeight: Int

                // Example: a frame of 1920x1080 at orientation 90 gives a frameAspectRatio of
                // 1080/1920 = 0.5625. A 1080x2400 view has a viewAspectRatio of 0.45, which is
                // below it. So displayedWidth = 1080 and displayedHeight = 1080/0.5625 = 1920.
                if (initialPreviewMode == PreviewMode.FIT_IN) {
                    // Orientations of 90 and 270 swap the frame's width and height, so the ratio
                    // is taken in display orientation.
                    val orientation = frameOrientation % 180
                    val frameAspectRatio =
                        (if (orientation == 0) frameWidth else frameHeight).toDouble() /
                            (if (orientation == 0) frameHeight else frameWidth)
                    val viewAspectRatio = measuredWidth.toDouble() / measuredHeight

                    displayedWidth =
                        if (viewAspectRatio < frameAspectRatio) {
                            measuredWidth
                        } else {
                            (measuredHeight * frameAspectRatio).toInt()
                        }

                    displayedHeight =
                        if (viewAspectRatio < frameAspectRatio) {
                            (measuredWidth / frameAspectRatio).toInt()
                        } else {
                            measuredHeight
                        }
                } else {
                    displayedWidth = measuredWidth
                    displayedHeight = measuredHeight
                }

                // This is the largest finder area inside the shown region that still keeps
                // minFinderPadding on every side.
                val safeSideWidth = (displayedWidth - minFinderPadding * 2).toDouble()
                val safeSideHeight = (displayedHeight - minFinderPadding * 2).toDouble()
                val defaultAspectRatio = safeSideWidth / safeSideHeight

                val detectedPolygonAspectRatio =
                    PolygonUtils.getAspectRatio(polygon, frameWidth, frameHeight, frameOrientation)
                        .toDouble()

                // Picks the ratio with the smallest absolute difference from the detected
                // polygon's ratio. Because the comparison is strict, a tie keeps the earlier list
                // entry.
                val found =
                    aspectRatios.fold(null as FinderAspectRatio?) { acc, item ->
                        if (
                            acc == null ||
                                abs(detectedPolygonAspectRatio - acc.width / acc.height).compareTo(
                                    abs(
                                        detectedPolygonAspectRatio - item.width / item.height
                                    )
                                ) > 0
                        ) {
                            item
                        } else {
                            acc
                        }
                    }

                val matchedAspectRatio = found?.width?.div(found.height) ?: defaultAspectRatio

                val horizontalPadding: Int
                val verticalPadding: Int
                // A narrower ratio than the safe area is limited by height, so vertical padding
                // stays at the minimum. Example: a 1000x1500 shown area with minFinderPadding 50
                // gives a safe area of 900x1400. A matched ratio of 0.5 then gives horizontal
                // padding (1000 - 1400*0.5)/2 = 150. The letterbox offset (measured minus
                // displayed, halved) is added on each axis.
                if (matchedAspectRatio < defaultAspectRatio) {
                    verticalPadding =
                        minFinderPadding + (measuredHeight - displayedHeight) / 2

                    horizontalPadding =
                        ((displayedWidth - safeSideHeight * matchedAspectRatio) / 2).toInt() +
                            (measuredWidth - displayedWidth) / 2
                } else {
                    // A ratio as wide as or wider than the safe area is limited by width, so
                    // horizontal padding stays at the minimum and the height is centred.
                    horizontalPadding =
                        minFinderPadding + (measuredWidth - displayedWidth) / 2
                    verticalPadding =
                        ((displayedHeight - safeSideWidth / matchedAspectRatio) / 2).toInt() +
                            (measuredHeight - displayedHeight) / 2
                }

                // post puts the animation on the view's UI-thread queue, so animators are started
                // and padding is set there.
                post {
                    animatePadding(
                        horizontalPadding,
                        verticalPadding,
                    )
                }
            }
        }
    }

    /**
     * Forwards successful detections to updateFinder and converts the frame's required page
     * ratios, using an empty list when it has none. Other results are dropped. It returns false in
     * every case.
     */
    val contourDetectorFrameHandler: ContourDetectorFrameHandler.FrameHandler =
        object : ContourDetectorFrameHandler.FrameHandler {
            override fun onResult(
                result: Result2<ContourDetectorFrameHandler.DetectedFrame, LicenseException>
            ): Boolean {
                if (result is Result2.Success<ContourDetectorFrameHandler.DetectedFrame>) {

                    result.value.apply {
                        this@AdaptiveFinderOverlayView.updateFinder(
                            this.requiredPageAspectRatios?.let { it.toFinderAspectRatios() }
                                ?: emptyList(),
                            detectionResult,
                            frameWidth,
                            frameHeight,
                            frameOrientation,
                            polygon,
                        )
                    }
                }
                return false
            }
        }
}
