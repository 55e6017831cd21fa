/*
 * Listener reporting a changed index. As a plain interface, it needs an object rather than a
 * lambda.
 */
package de.quaneza.mobile.widget

interface IndexChangeListener {
  fun onIndexChanged(index: Int)
}
