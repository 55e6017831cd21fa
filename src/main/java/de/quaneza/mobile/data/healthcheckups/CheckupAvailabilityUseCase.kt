/*
 * Decides whether health checkups apply to the primary profile by reading that profile's checkups
 * attribute. The first primary profile id is taken, its profile is fetched, and the attribute is
 * mapped to two flags. A failure anywhere along the way yields unavailable and disabled instead of
 * an error.
 */
package de.quaneza.mobile.data.healthcheckups

import de.quaneza.mobile.core.Schedulers
import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.data.profile.ProfileAttributeState
import de.quaneza.mobile.data.profile.ProfileRepository
import io.reactivex.Single

class CheckupAvailabilityUseCase(
    private val profileInteractor: ProfileRepository,
    private val schedulersTransformer: Schedulers
) {

    fun loadAvailability(): Single<AvailabilityResult> = profileInteractor
        .getPrimaryProfileId()
        .take(1)
        .singleOrError()
        .flatMap { fetchProfile(it) }
        .map { toAvailability(it) }
        .onErrorReturn { fallbackAvailability(it) }
        .compose(schedulersTransformer.applySingle())

    private fun fetchProfile(it: String) = profileInteractor
        .getProfile(it, false)
        .singleOrError()

    /**
     * STATE_NOT_SUPPORTED gives false/false and STATE_ENABLED gives true/true. Any other state
     * gives available but not enabled.
     */
    private fun toAvailability(it: Profile): AvailabilityResult {
        val checkupsAttr = it.checkupsAttr
        return AvailabilityResult(
            isAvailable = checkupsAttr != ProfileAttributeState.STATE_NOT_SUPPORTED,
            isEnabled = checkupsAttr == ProfileAttributeState.STATE_ENABLED
        )
    }

    private fun fallbackAvailability(throwable: Throwable) = AvailabilityResult(
        isAvailable = false,
        isEnabled = false
    )

    class AvailabilityResult(
        val isAvailable: Boolean,
        val isEnabled: Boolean
    )
}
