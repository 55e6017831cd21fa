/*
 * Functional interface delivering a position, so callers can pass a Kotlin lambda.
 */
package de.quaneza.mobile.widget

fun interface PositionCallback {
  fun onPosition(position: Int)
}
