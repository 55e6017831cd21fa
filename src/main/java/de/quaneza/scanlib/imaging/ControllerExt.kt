package de.quaneza.scanlib.imaging

import android.content.Context
import com.bluelinelabs.conductor.Controller

/**
 * Returns the controller's context, which must not be null.
 */
fun Controller.requireContext(): Context {
    // Throws NullPointerException instead of returning a null context.
    return getApplicationContext()!!
}
