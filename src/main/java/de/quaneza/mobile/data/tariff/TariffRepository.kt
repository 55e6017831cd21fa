/*
 * Loads the tariff benefits for the primary profile and the tariff list, each through its own
 * CachedValue, and clear() empties both. Benefits go from ProfileProvider's profile id to
 * BenefitGateway together with the current language. Tariffs come from TariffProvider and pass
 * through UtmLinkTransformer before they are cached. Scheduler transformers are applied both
 * inside the cached sources and on the returned streams.
 */
package de.quaneza.mobile.data.tariff

import de.quaneza.mobile.core.Schedulers
import de.quaneza.mobile.cache.CachedValue
import de.quaneza.mobile.cache.fetchSingleWithCache
import de.quaneza.mobile.cache.fetchWithCache
import de.quaneza.mobile.pin2.AppProperties
import de.quaneza.mobile.pin2.LanguageSettings
import de.quaneza.mobile.data.auth.AuthGatewayFactory
import de.quaneza.mobile.data.common.UtmLinkTransformer
import de.quaneza.mobile.data.common.WebUrlValidator
import de.quaneza.mobile.data.profile.ProfileProvider

import io.reactivex.Observable
import io.reactivex.Single

class TariffRepository(
    factory: AuthGatewayFactory,
    private val profileIdInteractor: ProfileProvider,
    private val schedulers: Schedulers,
    private val languageProvider: LanguageSettings,
    private val tariffProvider: TariffProvider
) {

    private val gateway = factory.create(BenefitGateway::class.java)
    private val benefitsCache = CachedValue<List<BenefitCategory>>()
    private val tariffsCache = CachedValue<List<TariffClass>>()

    private fun fetchBenefits(refresh: Boolean, profileId: String): Single<List<BenefitCategory>> {
        return benefitsCache.fetchSingleWithCache({
            // languageProvider.language is read when the lambda runs, not when the repository is
            // built.
            gateway.getTariffBenefits(profileId, languageProvider.language)
                .compose(schedulers.applySingle())
        }, refresh)
    }

    /**
     * Takes the profile id from primaryProfileId, fetches the benefits for it and keeps only the
     * first result; if primaryProfileId completes without an id, firstOrError signals
     * NoSuchElementException.
     */
    fun getBenefits(refresh: Boolean): Single<List<BenefitCategory>> =
        profileIdInteractor.primaryProfileId
            .flatMapSingle { profileId -> fetchBenefits(refresh, profileId) }
            .firstOrError()
            .compose(schedulers.applySingle())

    fun getTariffs(): Observable<List<TariffClass>> {
        // The UTM transform runs inside the source, so the values fetchWithCache keeps already went
        // through it.
        return tariffsCache.fetchWithCache({
            tariffProvider.getTariffs()
                .map(
                    UtmLinkTransformer(
                        AppProperties,
                        WebUrlValidator,
                        "tariff"
                    )
                )
        }).compose(schedulers.singleScheduler())
    }

    fun clear() {
        benefitsCache.clear()
        tariffsCache.clear()
    }
}
