/*
 * Listener told which index toggled together with its checked flag.
 */
package de.quaneza.mobile.widget

interface ToggleListener {
  fun onToggled(index: Int, checked: Boolean)
}
