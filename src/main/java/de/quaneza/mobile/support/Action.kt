/*
 * Declares a callback that takes no arguments and returns nothing.
 */
package de.quaneza.mobile.support

interface Action {
    fun run()
}
