/*
 * Fetches FAQ items per product group through the FaqGateway created by the ApiClient, and keeps
 * them in a map of CachedValue entries keyed by product group.
 */
package de.quaneza.mobile.main.profile.faq

import de.quaneza.mobile.core.Schedulers
import de.quaneza.mobile.cache.ApiClient
import de.quaneza.mobile.cache.CachedValue
import de.quaneza.mobile.cache.fetchSingleWithCacheKey
import de.quaneza.mobile.data.profile.faq.FaqGateway
import de.quaneza.mobile.data.profile.faq.FaqRepository
import io.reactivex.Single

/**
 * Each productGroup has its own CachedValue. fetchWithCache receives the refresh flag, and
 * clear() empties every cache.
 */
class FaqRepositoryImpl(gatewayFactory: ApiClient, private val schedulers: Schedulers) : FaqRepository {
    private val cache = mutableMapOf<String, CachedValue<List<FaqGateway.FaqItem>>>()
    private val faqGateway = gatewayFactory.create(FaqGateway::class.java)

    override fun getFaqItems(productGroup: String, refresh: Boolean): Single<List<FaqGateway.FaqItem>> {
        return cache.fetchSingleWithCacheKey(productGroup, {
            // The network call runs with the schedulers that applySingle applies.
            faqGateway
                .getFaqItems(productGroup)
                .compose(schedulers.applySingle())
        }, refresh)
    }

    override fun clear() {
        // Clears each cached value but keeps its key in the map.
        cache.values.forEach { it.clear() }
    }
}
