package de.quaneza.mobile.support

/**
 * Receives one value, e.g. the item that was picked from a list.
 */
fun interface ValueCallback<T> {
    fun accept(item: T)
}
