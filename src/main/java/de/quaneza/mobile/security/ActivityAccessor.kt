/*
 * Hands out an Activity on demand, as SecurityPrompt.authenticate requires.
 */
package de.quaneza.mobile.security

import android.app.Activity

interface ActivityAccessor {
    fun getActivity(): Activity
}
