/*
 * Supplies FAQ entries to the search and to the view model. It first reads the profile without
 * forcing a reload, then asks the repository for the FAQ of one product group.
 */
package de.quaneza.mobile.data.profile.faq

import de.quaneza.mobile.search.ItemSource
import de.quaneza.mobile.data.profile.ProfileFetcher
import de.quaneza.mobile.data.profile.faq.FaqGateway.FaqItem
import io.reactivex.Single

class GetFaqItemsUseCase(
    private val repository: FaqRepository,
    private val profileUseCase: ProfileFetcher
) : ItemSource<FaqItem> {

    // Only the FAQ of the profile's first product group is loaded.
    override fun fetchItems(force: Boolean): Single<List<FaqItem>> =
        profileUseCase.fetchProfile(false)
            .flatMap { profile ->
                if (profile.productGroups.isEmpty()) {
                    // A profile without product groups yields an empty list rather than an error.
                    Single.just(emptyList())
                } else {
                    // force applies only to the FAQ request. For example, groups [dental, vision]
                    // load the FAQ for dental.
                    repository.getFaqItems(profile.productGroups.first(), force)
                }
            }
}
