/*
 * Builds a value once from the first get argument using double-checked locking, then returns that
 * value afterwards and ignores later arguments.
 */
package de.quaneza.scanlib.imaging

open class ThreadSafeLazy<T, in A>(creator: (A) -> T) {

    // released once the value has been created
    private var creator: ((A) -> T)? = creator

    @Volatile private var value: T? = null

    fun get(t: A): T {
        return value ?: synchronized(this) {
            value ?: creator!!(t).also {
                value = it
                creator = null
            }
        }
    }
}
