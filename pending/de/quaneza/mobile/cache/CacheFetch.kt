package de.quaneza.mobile.cache

import k.c.b0
import k.c.k0

/**
 * Returns an observable which emits the cached value while it is still fresh,
 * otherwise the value of [gatewayRequest], which is then stored in the cache.
 * For [refresh] = true the cache and all [others] are cleared first.
 */
@JvmOverloads
fun <T> fetchWithCache(gatewayCache: CachedValue<T>, gatewayRequest: () -> b0<T>, refresh: Boolean = false, others: Iterable<CachedValue<*>>? = null): b0<T> {
    // Clearing happens at call time, before either source is built.
    if (refresh) {
        // clear own cache and each other cache value
        gatewayCache.clear()
        // Other caches are only emptied, whatever their value type.
        others?.forEach { it.clear() }
    }
    // gatewayRequest() is invoked on every call, even when the cache is fresh.
    return b0.x0(
            gatewayCache.createCachedObservable(),
            gatewayRequest().a2 { gatewayCache.put(it) }
    ).c6(1L)
}

/**
 * Like [fetchWithCache], using the cache stored under [id] in [cacheMap],
 * which is created if missing.
 */
fun <T> fetchWithCacheKey(cacheMap: MutableMap<String, CachedValue<T>>, id: String, gatewayRequest: () -> b0<T>, refresh: Boolean = false): b0<T> {
    if (!cacheMap.containsKey(id)) {
        cacheMap[id] = CachedValue()
    }
    // Only this key's cache is cleared on refresh, because no others are passed.
    return fetchWithCache(cacheMap[id]!!, gatewayRequest, refresh)
}

/**
 * Returns a single which emits the cached value while it is still fresh,
 * otherwise the value of [gatewayRequest], which is then stored in the cache.
 * For [refresh] = true the cache and all [others] are cleared first.
 */
@JvmOverloads
fun <T> fetchSingleWithCache(gatewayCache: CachedValue<T>, gatewayRequest: () -> k0<T>, refresh: Boolean = false, others: Iterable<CachedValue<*>>? = null): k0<T> {
    if (refresh) {
        // clear own cache and each other cache value
        gatewayCache.clear()
        others?.forEach { it.clear() }
    }
    return b0.x0(
            gatewayCache.createCachedObservable(),
            gatewayRequest().x1().a2 { gatewayCache.put(it) }
    ).c6(1L).n5()
}

/** Like [fetchSingleWithCache], using the cache stored under [id] in [cacheMap],
 * which is created if missing.
 */
fun <T> fetchSingleWithCacheKey(cacheMap: MutableMap<String, CachedValue<T>>, id: String, gatewayRequest: () -> k0<T>, refresh: Boolean = false): k0<T> {
    if (!cacheMap.containsKey(id)) {
        cacheMap[id] = CachedValue()
    }
    // As in fetchWithCacheKey, refresh clears only this key's cache.
    return fetchSingleWithCache(cacheMap[id]!!, gatewayRequest, refresh)
}
