/*
 * Contract for objects that can be reset and can report whether they are in that state.
 */
package de.quaneza.mobile.data.util

interface Resettable {
  fun reset()

  fun isReset(): Boolean
}
