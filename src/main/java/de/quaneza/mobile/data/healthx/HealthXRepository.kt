/*
 * Fetches survey participations and partners through HealthXApi. Each result goes through its own
 * CachedValue via fetchSingleWithCache and then schedulers.applySingle(). The overview call first
 * has to resolve the primary profile id, so it depends on ProfileProvider delivering one.
 */
package de.quaneza.mobile.data.healthx

import de.quaneza.mobile.cache.CachedValue
import de.quaneza.mobile.cache.fetchSingleWithCache
import de.quaneza.mobile.core.Schedulers
import de.quaneza.mobile.data.auth.AuthGatewayFactory
import de.quaneza.mobile.data.profile.ProfileProvider
import io.reactivex.Single
import io.reactivex.SingleSource

internal class HealthXRepository(factory: AuthGatewayFactory,
                                 private val profileIdInteractor: ProfileProvider,
                                 private val schedulers: Schedulers) {

    /**
     * Created once per repository from the factory and shared by all calls.
     */
    private val api: HealthXApi = factory.create(HealthXApi::class.java)
    private val partnersCache = CachedValue<List<HealthXPartner>>()
    private val overviewCache = CachedValue<HealthXOverview>()

    fun getOverview(): Single<HealthXOverview> {
        // take(1) keeps only the first id, and singleOrError turns that into a Single that fails
        // if the id stream completes without a value.
        return profileIdInteractor.getPrimaryProfileId()
                .take(1)
                .singleOrError()
                .flatMap { profileId -> fetchOverview(profileId) }
    }

    private fun fetchOverview(profileId: String): SingleSource<HealthXOverview> {
        return overviewCache.fetchSingleWithCache({ api.getParticipations(profileId) }, false)
                .compose(schedulers.applySingle())
    }

    fun getPartnersData(): Single<List<HealthXPartner>> {
        return partnersCache.fetchSingleWithCache({ api.getPartners() }, false)
                .compose(schedulers.applySingle())
    }

    /**
     * Clears partnersCache only; overviewCache is not touched here.
     */
    fun clearCache() {
        partnersCache.clear()
    }
}
