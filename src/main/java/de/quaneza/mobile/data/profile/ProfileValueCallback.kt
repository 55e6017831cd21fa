/*
 * Receives a changed profile value from its caller as a string.
 */
package de.quaneza.mobile.data.profile

interface ProfileValueCallback {
    fun onValueChanged(value: String)
}
