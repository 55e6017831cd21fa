package de.quaneza.mobile.data.healthcheckups

import de.quaneza.mobile.core.Schedulers
import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.data.profile.ProfileAttributeState
import de.quaneza.mobile.data.profile.ProfileRepository
import k.c.k0

class CheckupAvailabilityUseCase(
    private val profileInteractor: ProfileRepository,
    private val schedulersTransformer: Schedulers
) {

    fun loadAvailability(): k0<AvailabilityResult> = profileInteractor
        .getPrimaryProfileId()
        .c6(1)
        .n5()
        .c0 { fetchProfile(it) }
        .u0 { toAvailability(it) }
        .M0 { fallbackAvailability(it) }
        .o(schedulersTransformer.applySingle())

    private fun fetchProfile(it: String) = profileInteractor
        .getProfile(profileId = it, forceUpdate = false)
        .n5()

    /**
     * Any state other than STATE_NOT_SUPPORTED counts as available, but only STATE_ENABLED counts
     * as enabled. So a profile can be available but not enabled.
     */
    private fun toAvailability(it: Profile): AvailabilityResult {
        val checkupsAttr = it.checkupsAttr
        return AvailabilityResult(
            isAvailable = checkupsAttr != ProfileAttributeState.STATE_NOT_SUPPORTED,
            isEnabled = checkupsAttr == ProfileAttributeState.STATE_ENABLED
        )
    }

    /**
     * Any throwable gives the most restrictive result. The throwable is not inspected or logged.
     */
    private fun fallbackAvailability(throwable: Throwable) = AvailabilityResult(
        isAvailable = false,
        isEnabled = false
    )

    class AvailabilityResult(
        val isAvailable: Boolean,
        val isEnabled: Boolean
    )
}
