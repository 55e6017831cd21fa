/*
 * Fetches tariff premiums for the profile stream. Each profile emitted by ProfileRepository
 * triggers a gateway request for its id through one CachedValue shared by all profiles, and
 * flatMap merges the results. clear empties that cache.
 */
package de.quaneza.mobile.data.tariff

import de.quaneza.mobile.core.Schedulers
import de.quaneza.mobile.cache.CachedValue
import de.quaneza.mobile.cache.fetchWithCache
import de.quaneza.mobile.data.auth.AuthGatewayFactory
import de.quaneza.mobile.data.profile.ProfileRepository
import io.reactivex.Observable

class TariffPremiumRepository(
    factory: AuthGatewayFactory,
    private val profileInteractor: ProfileRepository,
    private val schedulers: Schedulers
) {

    private val gateway: TariffPremiumGateway =
        factory.create(TariffPremiumGateway::class.java)
    private val cache = CachedValue<List<TariffPremium>>()

    /**
     * requireFreshData is passed to both the profile stream and the cache lookup.
     */
    fun fetchTariffPremium(requireFreshData: Boolean): Observable<List<TariffPremium>> {
        return profileInteractor.observeProfiles(requireFreshData)
            .flatMap { profile ->
                cache.fetchWithCache({ gateway.getTariffPremium(profile.id) }, requireFreshData)
                    .compose(schedulers.singleScheduler())
            }
    }

    fun clear() {
        cache.clear()
    }
}
