package de.quaneza.mobile.data.deductible

import de.quaneza.mobile.cache.CachedValue
import de.quaneza.mobile.cache.fetchSingleWithCache
import de.quaneza.mobile.core.Schedulers
import de.quaneza.mobile.data.auth.AuthGatewayFactory
import io.reactivex.Single

/**
 * Fetches deductibles through an API built by the auth gateway factory and keeps the result in a
 * single CachedValue. The refresh flag is passed to fetchSingleWithCache, and the result gets the
 * app's Single schedulers.
 */
class DeductibleInteractor(
    factory: AuthGatewayFactory,
    private val schedulers: Schedulers
) {

    private val api: DeductibleApi = factory.create(DeductibleApi::class.java)
    /**
     * One slot for the whole interactor, not one per profileId.
     */
    private val cache: CachedValue<List<Deductible>> = CachedValue()

    fun getDeductible(profileId: String, refresh: Boolean): Single<List<Deductible>> {
        // The lambda defers the network call, so fetchSingleWithCache decides whether it runs
        // based on refresh.
        return cache.fetchSingleWithCache(
            { api.fetchDeductibles(profileId) },
            refresh
        )
            .compose(schedulers.applySingle())
    }

    /**
     * Empties the cached list held by CachedValue.
     */
    fun clear() {
        cache.clear()
    }
}
