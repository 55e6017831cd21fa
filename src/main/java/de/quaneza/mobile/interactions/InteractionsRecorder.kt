/*
 * Wraps InteractionsStore with counting helpers: reads, increments and resets of ints keyed by
 * resource id, a stored time per key, and separate counters keyed by string id. Each increment
 * reads the current value and then writes it back plus one.
 */
package de.quaneza.mobile.interactions

class InteractionsRecorder(private val store: InteractionsStore) {

    fun isAtLeast(key: Int, threshold: Int): Boolean {
        return getCount(key) >= threshold
    }

    fun hasAny(key: Int): Boolean {
        return getCount(key) > 0
    }

    fun recordFirst(key: Int) {
        // putTotal and putCount write the same resource entry, so this raises the same value that
        // getCount and recordNext use.
        store.putTotal(key, getTotal(key) + 1)
    }

    fun recordNext(key: Int) {
        store.putCount(key, getCount(key) + 1)
    }

    fun setCount(key: Int, count: Int) {
        store.putTally(key, count)
    }

    fun getTotal(key: Int): Int {
        return store.getCount(key)
    }

    fun getCount(key: Int): Int {
        return store.getCount(key)
    }

    fun getStored(key: Int): Int {
        return store.getStoredCount(key, 0)
    }

    fun reset(key: Int) {
        store.putCount(key, 0)
    }

    fun getTime(key: Int): Long {
        return store.getLong(key, 0L)
    }

    fun setTime(key: Int, time: Long) {
        store.putTime(key, time)
    }

    fun resetByKey(id: String) {
        store.putCountByKey(id, 0)
    }

    fun getCountByKey(id: String): Int {
        return store.getCountByKey(id)
    }

    fun recordByKey(id: String) {
        store.putCountByKey(id, getCountByKey(id) + 1)
    }
}
