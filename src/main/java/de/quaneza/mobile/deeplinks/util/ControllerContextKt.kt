package de.quaneza.mobile.deeplinks.util

import android.content.Context
import com.bluelinelabs.conductor.Controller

/**
 * The function form of [controllerContext]: the hosting activity, null while the controller has none.
 */
fun Controller.getControllerContext(): Context? = controllerContext
