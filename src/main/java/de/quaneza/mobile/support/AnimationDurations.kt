package de.quaneza.mobile.support

import android.content.Context

/**
 * The durations of the app's animations.
 */
object AnimationDurations {

    /**
     * The platform's medium animation duration, in milliseconds.
     */
    @JvmStatic
    fun defaultDuration(context: Context): Long =
        context.resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()
}
