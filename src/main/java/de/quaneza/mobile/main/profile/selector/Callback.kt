/*
 * Declares a single action with no arguments, run through execute.
 */
package de.quaneza.mobile.main.profile.selector

interface Callback {
    fun execute()
}
