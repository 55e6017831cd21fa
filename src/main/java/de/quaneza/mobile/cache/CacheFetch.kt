package de.quaneza.mobile.cache

import io.reactivex.Observable
import io.reactivex.Single

/**
 * Returns an observable which emits the cached value while it is still fresh,
 * otherwise the value of [gatewayRequest], which is then stored in the cache.
 * For [refresh] = true the cache and all [others] are cleared first.
 */
@JvmOverloads
fun <T> CachedValue<T>.fetchWithCache(gatewayRequest: () -> Observable<T>, refresh: Boolean = false, others: Iterable<CachedValue<*>>? = null): Observable<T> {
    val gatewayCache = this
    // Clearing happens at call time, before either source is built.
    if (refresh) {
        // clear own cache and each other cache value
        gatewayCache.clear()
        // Other caches are only emptied, whatever their value type.
        others?.forEach { it.clear() }
    }
    // gatewayRequest() is invoked on every call, even when the cache is fresh.
    return Observable.concat(
            gatewayCache.createCachedObservable(),
            gatewayRequest().doOnNext { gatewayCache.put(it) }
    ).take(1L)
}

/**
 * Like [fetchWithCache], using the cache stored under [id] in [cacheMap],
 * which is created if missing.
 */
fun <T> MutableMap<String, CachedValue<T>>.fetchWithCacheKey(id: String, gatewayRequest: () -> Observable<T>, refresh: Boolean = false): Observable<T> {
    val cacheMap = this
    // An ExpiringCacheMap creates the missing cache itself on get, with its own cacheTime.
    if (cacheMap[id] == null) {
        cacheMap[id] = CachedValue()
    }
    // Only this key's cache is cleared on refresh, because no others are passed.
    return cacheMap[id]!!.fetchWithCache(gatewayRequest, refresh)
}

/**
 * Returns a single which emits the cached value while it is still fresh,
 * otherwise the value of [gatewayRequest], which is then stored in the cache.
 * For [refresh] = true the cache and all [others] are cleared first.
 */
@JvmOverloads
fun <T> CachedValue<T>.fetchSingleWithCache(gatewayRequest: () -> Single<T>, refresh: Boolean = false, others: Iterable<CachedValue<*>>? = null): Single<T> {
    val gatewayCache = this
    if (refresh) {
        // clear own cache and each other cache value
        gatewayCache.clear()
        others?.forEach { it.clear() }
    }
    return Observable.concat(
            gatewayCache.createCachedObservable(),
            gatewayRequest().toObservable().doOnNext { gatewayCache.put(it) }
    ).take(1L).singleOrError()
}

/** Like [fetchSingleWithCache], using the cache stored under [id] in [cacheMap],
 * which is created if missing.
 */
fun <T> MutableMap<String, CachedValue<T>>.fetchSingleWithCacheKey(id: String, gatewayRequest: () -> Single<T>, refresh: Boolean = false): Single<T> {
    val cacheMap = this
    if (cacheMap[id] == null) {
        cacheMap[id] = CachedValue()
    }
    // As in fetchWithCacheKey, refresh clears only this key's cache.
    return cacheMap[id]!!.fetchSingleWithCache(gatewayRequest, refresh)
}
