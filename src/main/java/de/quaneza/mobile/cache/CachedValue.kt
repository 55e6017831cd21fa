package de.quaneza.mobile.cache

import java.util.concurrent.TimeUnit
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.subjects.BehaviorSubject

/**
 * A simple cache utility class.
 */
class CachedValue<T>(private val maxTimeMs: Long) {

    /**
     * Default lifetime is 10 minutes, which is 600,000 ms.
     */
    constructor() : this(TimeUnit.MINUTES.toMillis(DEFAULT_CACHE_MINUTES))

    companion object {
        const val DEFAULT_CACHE_MINUTES = 10L
    }

    private var value: T? = null
    private var timestamp: Long? = null

    /**
     * Values reach this stream only when store actually replaces the value.
     */
    private var subject: BehaviorSubject<T> = BehaviorSubject.create()

    /**
     * Emits the stored value if it is not expired, otherwise clears the cache.
     * The emitter is completed in both cases.
     */
    private fun emitCached(emitter: ObservableEmitter<T>) {
        // The value and timestamp are read once together, so the check and the emission use the same pair.
        val (cached, savedAt) = synchronized(this) { value to timestamp }
        if (cached != null && !isExpired(savedAt)) {
            emitter.onNext(cached)
        } else {
            // Clearing on expiry drops the stale value, so only a fresh one is ever emitted.
            synchronized(this) {
                if (value === cached && timestamp == savedAt) {
                    value = null
                    timestamp = null
                }
            }
        }
        emitter.onComplete()
    }

    /**
     * Checks whether the timestamp is missing or older than the cache time span.
     */
    private fun isExpired(savedAt: Long?): Boolean = savedAt == null || System.currentTimeMillis() - maxTimeMs > savedAt

    /** Clears the current value from the cache. */
    @Synchronized
    fun clear() {
        value = null
        timestamp = null
    }

    /**
     * Creates an observable which emits the stored value if it is not expired.
     */
    fun createCachedObservable(): Observable<T> = Observable.create { emitCached(it) }

    /** Returns the stream of all values stored into the cache. */
    val stream: Observable<T> get() = subject

    /** Stores a new value into the cache, but only if the cache is expired. */
    @Synchronized
    fun put(newValue: T) {
        // A value arriving while the cache is still fresh is dropped and not pushed to the stream.
        store(newValue, false)
    }

    /**
     * Stores a new value into the cache if [force] is set or the cache is expired.
     */
    @Synchronized
    fun store(newValue: T, force: Boolean) {
        if (force || isExpired(timestamp)) {
            value = newValue
            // The timestamp is set before the value goes to the stream.
            timestamp = System.currentTimeMillis()
            subject.onNext(newValue!!)
        }
    }
}
