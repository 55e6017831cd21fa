/*
 * Visibility shortcuts; hiding uses GONE, so a hidden view takes up no layout space.
 */
package de.quaneza.ui.toolbar.util

import android.view.View

internal fun View.hide() {
  visibility = View.GONE
}

internal fun View.show() {
  visibility = View.VISIBLE
}

internal fun View.showOrHide(visible: Boolean) {
  if (visible) {
    show()
  } else {
    hide()
  }
}
