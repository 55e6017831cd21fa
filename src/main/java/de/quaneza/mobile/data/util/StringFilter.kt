package de.quaneza.mobile.data.util

/**
 * Interface for filtering specific [String] values in an API.
 */
interface StringFilter {
    /**
     * Returns true for values that pass the filter.
     */
    fun accept(value: String): Boolean
}
