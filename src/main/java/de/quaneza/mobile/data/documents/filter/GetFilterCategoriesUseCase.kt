/*
 * Builds the fixed category list for a profile from its first emitted profile value. It enables
 * either all categories or none, depending on isFreemium.
 */
package de.quaneza.mobile.data.documents.filter

import de.quaneza.mobile.core.Schedulers
import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.data.profile.ProfileRepository

class GetFilterCategoriesUseCase(
    private val profileInteractor: ProfileRepository,
    private val schedulers: Schedulers
) {
    fun execute(profileId: String): io.reactivex.Single<List<FilterCategory>> = profileInteractor.getProfile(profileId, false)
        .firstOrError()
        .map { profile -> buildCategories(profile) }
        .compose(schedulers.applySingle())

    private fun buildCategories(profile: Profile): List<FilterCategory> = categoryIds.map { category ->
        FilterCategory(category, enabled = profile.isFreemium().not())
    }

    companion object {
        /**
         * This order is the order kept in LoadedState.categoryList.
         */
        val categoryIds = listOf(
            FilterCategory.CategoryIds.INVOICES,
            FilterCategory.CategoryIds.SETTLEMENTS,
            FilterCategory.CategoryIds.REIMBURSEMENTS,
            FilterCategory.CategoryIds.CERTIFICATES,
            FilterCategory.CategoryIds.CONTRACT,
            FilterCategory.CategoryIds.HEALTH_X,
            FilterCategory.CategoryIds.OTHER
        )
    }
}
