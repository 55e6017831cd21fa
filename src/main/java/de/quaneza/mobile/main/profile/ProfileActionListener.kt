/*
 * Receives profile row taps as an integer type, plus requests to open a screen with a context.
 */
package de.quaneza.mobile.main.profile

import android.content.Context

internal interface ProfileActionListener {
    fun onItemSelected(type: Int)

    fun openScreen(context: Context)
}
