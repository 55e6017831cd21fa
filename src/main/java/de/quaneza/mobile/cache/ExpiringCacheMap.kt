package de.quaneza.mobile.cache

import java.util.concurrent.TimeUnit

/**
 * A map of caches by key, which creates a missing cache with [cacheTime] on access.
 */
class ExpiringCacheMap<T> constructor(private val cacheTime: Long = TimeUnit.MINUTES.toMillis(10)) : HashMap<String, CachedValue<T>>() {

    /** Clears the value of every cache in the map. */
    fun clearValues() {
        // Entries stay in the map, so keys keep their cacheTime after clearing.
        this.values.forEach {
            it.clear()
        }
    }

    /** Returns the cache for [key], creating it first if missing. */
    override fun get(key: String): CachedValue<T>? {
        if (!containsKey(key)) {
            // New caches use this map's cacheTime, not the default.
            this[key] = CachedValue(cacheTime)
        }
        return super.get(key)
    }
}
