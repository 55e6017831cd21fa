/*
 * Wraps the referral endpoint, reduces each Referral to its url string and keeps that string in a
 * CachedValue that clear() empties.
 */
package de.quaneza.mobile.data.referral

import de.quaneza.mobile.core.Schedulers
import de.quaneza.mobile.cache.CachedValue
import de.quaneza.mobile.cache.fetchSingleWithCache
import de.quaneza.mobile.data.auth.AuthGatewayFactory

import io.reactivex.Single

class ReferralRepository(
    factory: AuthGatewayFactory,
    private val schedulers: Schedulers
) {

    private val gateway: ReferralGateway = factory.create(ReferralGateway::class.java)
    private val cache = CachedValue<String>()

    /**
     * refresh is handed to fetchSingleWithCache together with the lambda, and each run of the
     * lambda builds a new request that is mapped to url and given the schedulers before the cache
     * sees it.
     */
    fun getReferralUrl(refresh: Boolean): Single<String> =
        cache.fetchSingleWithCache({
            gateway.getReferral()
                .map { it.url }
                .compose(schedulers.applySingle())
        }, refresh)

    fun clear() {
        cache.clear()
    }
}
