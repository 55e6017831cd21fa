/*
 * Declares paired onStart and onStop hooks that an implementer must both provide.
 */
package de.quaneza.mobile.pin2

interface Startable {
    fun onStart()
    fun onStop()
}
