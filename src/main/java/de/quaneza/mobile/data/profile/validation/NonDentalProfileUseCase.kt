/*
 * Tells whether the profile has any product group besides dental, reading the profile without
 * forcing a reload.
 */
package de.quaneza.mobile.data.profile.validation

import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.data.profile.ProfileFetcher
import io.reactivex.Single

class NonDentalProfileUseCase(private val profileUseCase: ProfileFetcher) {
    val isNotDentalOnly: Single<Boolean>
        get() = profileUseCase.fetchProfile(false).map { profile ->
            isNotDental(
                profile
            )
        }

    // True unless dental is the profile's only product group.
    private fun isNotDental(profile: Profile): Boolean {
        // Examples: [dental] gives false and [dental, vision] gives true. An empty list also gives
        // true, since its size is not 1.
        return profile.productGroups.size != 1
            || profile.productGroups[0] != "dental"
    }
}
