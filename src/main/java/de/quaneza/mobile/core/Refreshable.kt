package de.quaneza.mobile.core

/**
 * Something whose cached data can be dropped, so the next read loads it again.
 */
interface Refreshable {
    fun refresh()
}
