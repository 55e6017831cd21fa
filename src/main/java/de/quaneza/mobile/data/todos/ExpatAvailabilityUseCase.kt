/*
 * Reports whether the expat feature is available. It fetches the profile with false as the
 * argument and checks for a tariff whose id is "chi-expat". The result is wrapped in an
 * Availability whose isEnabled is always true, so only isAvailable varies. A failed profile fetch
 * fails the returned Single.
 */
package de.quaneza.mobile.data.todos

import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.data.profile.ProfileFetcher
import io.reactivex.Single

class ExpatAvailabilityUseCase(
    private val profileUseCase: ProfileFetcher
) {

    fun observeAvailability(): Single<Availability> {
        return profileUseCase.fetchProfile(false)
            .map { profile -> hasChiExpatTariff(profile) }
            .map { hasTariff -> toAvailability(hasTariff) }
    }

    private fun hasChiExpatTariff(profile: Profile): Boolean {
        return profile.tariffs.find { tariff -> tariff.id == "chi-expat" } != null
    }

    private fun toAvailability(hasTariff: Boolean) =
        Availability(isAvailable = hasTariff, isEnabled = true)

    class Availability(
        val isAvailable: Boolean,
        val isEnabled: Boolean
    )
}
