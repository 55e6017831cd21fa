/*
 * Extension functions that set or clear the light-status-bar flag on an Activity's decor view, so
 * the status bar icons turn dark or light; below API level M they do nothing.
 */
package de.quaneza.ui.toolbar.util

import android.app.Activity
import android.os.Build
import android.view.View

internal fun Activity.setStatusBarIconDarkTint() = with(window.decorView) {
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    systemUiVisibility = systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
  }
}

internal fun Activity.setStatusBarIconLightTint() = with(window.decorView) {
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    // Clears only the light-status-bar bit and keeps every other flag.
    systemUiVisibility = systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
  }
}
