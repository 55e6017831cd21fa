/*
 * Functional interface taking an index, so a Kotlin lambda can implement it.
 */
package de.quaneza.mobile.widget

fun interface IndexCallback {
  fun onIndex(index: Int)
}
