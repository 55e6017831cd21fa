/*
 * Wraps a view's superclass saved state in a Bundle together with the view's visibility, and later
 * unwraps it to restore both.
 */
package de.quaneza.mobile.widget

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import kotlin.jvm.JvmStatic

class ViewStateHelper {
    companion object {

        private const val SUPER_STATE_KEY = "STATE_SUPER"
        private const val VISIBILITY_KEY = "STATE_VISIBILITY"

        @JvmStatic
        fun restoreState(view: View, state: Parcelable): Parcelable? {
            // The state must be a Bundle built by saveState, or the cast throws. A missing
            // visibility key reads as 0, which is View.VISIBLE.
            val bundle = state as Bundle
            view.visibility = bundle.getInt(VISIBILITY_KEY)
            return bundle.getParcelable(SUPER_STATE_KEY)
        }

        @JvmStatic
        fun saveState(view: View, parcelable: Parcelable?): Parcelable {
            val bundle = Bundle()
            bundle.putInt(VISIBILITY_KEY, view.visibility)
            bundle.putParcelable(SUPER_STATE_KEY, parcelable)
            return bundle
        }

    }
}
