/*
 * Changes one consent label on the primary profile, sending an update only when the stored value
 * is missing or differs from the request. The Maybe emits the new value after an update and
 * completes empty when no change was needed.
 */
package de.quaneza.mobile.data.profile

import io.reactivex.Maybe

class ConsentChangeUseCase(private val profileInteractor: ProfileRepository) {

    fun changeConsent(consentLabel: String, newValue: Boolean): Maybe<Boolean> {
        return profileInteractor.getProfiles()
            .map { profiles -> profiles.first { it.isPrimary } }
            .take(1).singleOrError()
            .filter {
                isChangeRequired(it.getConsent(consentLabel), newValue)
            }
            .flatMap {
                profileInteractor.updateConsent(consentLabel, newValue)
                    .andThen(Maybe.just(newValue))
            }
    }

    /**
     * Example: ACCEPTED with newValue true needs no change, while ACCEPTED with false, or MISSING
     * with either value, does.
     */
    private fun isChangeRequired(consent: Profile.Consent, newValue: Boolean): Boolean =
        consent == Profile.Consent.MISSING ||
                consent == Profile.Consent.ACCEPTED && !newValue ||
                consent == Profile.Consent.REJECTED && newValue
}
