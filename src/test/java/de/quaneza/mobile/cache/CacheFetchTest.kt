/*
 * Tests CachedValue and ExpiringCacheMap by counting how often their request lambdas really run.
 * Each factory returns a lambda whose Rx source increments calls only when subscribed, so a cache
 * hit leaves the count unchanged. Expiry is tested by building a cache with lifetime 1 and
 * sleeping past it.
 */
package de.quaneza.mobile.cache

import io.reactivex.Observable
import io.reactivex.Single
import org.junit.Assert.assertEquals
import org.junit.Test

class CacheFetchTest {
    private var calls = 0
    /**
     * JUnit makes a new instance for each test, so calls starts at zero in both.
     */
    private fun request(value: String) = { Observable.fromCallable { calls++; value } }
    private fun singleRequest(value: String) = { Single.fromCallable { calls++; value } }

    @Test fun cachedValueIsServedUntilRefreshedOrExpired() {
        val cache = CachedValue<String>()
        val other = CachedValue<String>().apply { put("other") }
        // Subscribed before any fetch, so every value the cache takes in is recorded.
        val stream = cache.stream.test()

        assertEquals("a", cache.fetchWithCache(request("a")).blockingFirst())
        // A hit: the "b" request is never subscribed, so calls stays 1.
        assertEquals("a", cache.fetchWithCache(request("b")).blockingFirst())
        assertEquals(1, calls)
        // A refresh clears this cache and the others that are passed.
        assertEquals("c", cache.fetchWithCache(request("c"), true, listOf(other)).blockingFirst())
        // The refresh cleared other, so it fetches instead of answering "other".
        assertEquals("d", other.fetchWithCache(request("d")).blockingFirst())
        // The hit on "b" added nothing to the stream.
        stream.assertValues("a", "c")

        val shortLived = CachedValue<String>(1)
        shortLived.fetchWithCache(request("e")).blockingFirst()
        Thread.sleep(5)
        // The 5 ms sleep outlasts the lifetime of 1, so "f" is fetched.
        assertEquals("f", shortLived.fetchWithCache(request("f")).blockingFirst())
    }

    @Test fun keyedCachesAreSeparateAndClearedTogether() {
        val caches = ExpiringCacheMap<String>()
        assertEquals("p1", caches.fetchSingleWithCacheKey("p1", singleRequest("p1")).blockingGet())
        assertEquals("p2", caches.fetchSingleWithCacheKey("p2", singleRequest("p2")).blockingGet())
        assertEquals("p1", caches.fetchSingleWithCacheKey("p1", singleRequest("new")).blockingGet())
        assertEquals("p1 again", caches.fetchSingleWithCacheKey("p1", singleRequest("p1 again"), true).blockingGet())
        assertEquals("p2", caches.fetchSingleWithCacheKey("p2", singleRequest("new")).blockingGet())
        // Three runs: p1, p2 and the forced "p1 again"; neither "new" request ran.
        assertEquals(3, calls)

        caches.clearValues()
        // clearValues emptied every key, so p2 is fetched again.
        assertEquals("new", caches.fetchSingleWithCacheKey("p2", singleRequest("new")).blockingGet())

        // A missing key gets the map's own cache time, not the default ten minutes.
        val shortLived = ExpiringCacheMap<String>(1)
        shortLived.fetchWithCacheKey("p1", request("old")).blockingFirst()
        Thread.sleep(5)
        assertEquals("fresh", shortLived.fetchWithCacheKey("p1", request("fresh")).blockingFirst())
    }
}
