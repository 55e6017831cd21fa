/*
 * Contract for hints that can be reset and shown on a controller.
 */
package de.quaneza.mobile.hint

import com.bluelinelabs.conductor.Controller

interface Hint {
    fun reset()
    fun showIfNeeded(controller: Controller, onDismissed: Runnable? = null)
}
