/*
 * Key-based source of string values and boolean flags, with a clear operation.
 */
package de.quaneza.mobile.pin2

interface PropertyProvider {
    fun getString(key: String): String
    fun isFlagEnabled(key: String): Boolean
    fun clear()
}
