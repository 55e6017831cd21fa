package de.quaneza.scanlib.imaging

import android.app.Activity
import android.content.Context
import android.graphics.Point

/**
 * Utility class for display-related calculations and operations.
 * Provides methods for converting between different measurement units and getting display metrics.
 */
object DisplayUtils {

    /**
     * Converts dp to pixels based on the current display density.
     *
     * @param context The context to access display metrics
     * @param dp The value in dp to convert
     * @return The equivalent value in pixels
     */
    fun dpToPixels(context: Context, dp: Float): Float {
        // Example: 16 dp at density 2.0 gives 32 px. The result is not rounded.
        return dp * context.resources.displayMetrics.density
    }

    /**
     * Gets the screen dimensions in pixels.
     *
     * @param activity The activity to get dimensions from
     * @return Pair of width and height in pixels
     */
    fun getScreenSize(activity: Activity): Pair<Int, Int> {
        val point = Point()
        // Size of the default display as the window manager reports it, which can be smaller than
        // the physical panel.
        activity.windowManager.defaultDisplay.getSize(point)
        return point.x to point.y
    }

}
