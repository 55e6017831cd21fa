/*
 * Stores a view's visibility together with a wrapped parent state in a Bundle, under fixed keys
 * instead of the view id. restoreState undoes saveState and expects a Bundle produced by it.
 */
package de.quaneza.ui.toolbar.util

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import kotlin.jvm.JvmStatic

/**
 * Custom View state saver helper that doesn't need to be supplied with the View id
 */
internal class ViewStateSaver {

  companion object {

    @JvmStatic
    fun restoreState(view: View, state: Parcelable): Parcelable? {
      val bundle = state as Bundle
      view.visibility = bundle.getInt(visibilityKey)
      // The unwrapped parent state, to be passed on to the superclass.
      return bundle.getParcelable(superStateKey)
    }

    @JvmStatic
    fun saveState(view: View, superState: Parcelable?): Parcelable {
      val bundle = Bundle()
      bundle.putInt(visibilityKey, view.visibility)
      bundle.putParcelable(superStateKey, superState)
      return bundle
    }

    private const val visibilityKey = "STATE_VISIBILITY"

    private const val superStateKey = "STATE_SUPER"
  }
}
