/*
 * Wraps an arbitrary Throwable so it can travel as a CacheException.
 */
package de.quaneza.mobile.cache

sealed class CacheException : Throwable() {
    class ThrowableWrapper(val throwable: Throwable) : CacheException()
}
