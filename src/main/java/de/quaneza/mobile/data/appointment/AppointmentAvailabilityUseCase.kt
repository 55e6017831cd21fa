/*
 * Works out whether appointment booking is offered for a profile and whether it is switched on. It
 * loads the profile once through the profile interactor, then combines the profile's appointment
 * attribute with a feature flag. Only one emission is accepted: singleOrError fails the Single if
 * the source emits none or more than one. The result is delivered on the configured schedulers.
 */
package de.quaneza.mobile.data.appointment

import de.quaneza.mobile.core.Schedulers
import de.quaneza.mobile.pin2.FeatureFlags
import de.quaneza.mobile.pin2.ServiceLocator
import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.data.profile.ProfileAttributeState
import io.reactivex.Single

class AppointmentAvailabilityUseCase(
    private val interactorLocator: ServiceLocator,
    private val scheduler: Schedulers,
    private val propertyProvider: FeatureFlags
) {
    class Availability(val isAvailable: Boolean, val isEnabled: Boolean)

    /**
     * isAvailable needs both the flag not disabling booking and an attribute other than
     * STATE_NOT_SUPPORTED, while isEnabled reads the attribute alone; with the flag set and
     * STATE_ENABLED the result is isAvailable false, isEnabled true.
     */
    private fun toAvailability(profile: Profile): Availability {
        return Availability(
            !propertyProvider.isAppointmentBookingDisabled
                && profile.appointmentAttr != ProfileAttributeState.STATE_NOT_SUPPORTED,
            profile.appointmentAttr == ProfileAttributeState.STATE_ENABLED
        )
    }

    fun getAvailability(profileId: String): Single<Availability> {
        return interactorLocator
            .getProfileInteractor()
            .getProfile(profileId, false)
            .singleOrError()
            .map { this.toAvailability(it) }
            .compose(scheduler.applySingle())
    }
}
