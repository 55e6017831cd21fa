package de.quaneza.mobile.data.profile

import k.c.s_2

class ConsentChangeUseCase(private val profileInteractor: ProfileRepository) {

    fun changeConsent(consentLabel: String, newValue: Boolean): s_2<Boolean> {
        return profileInteractor.observeProfiles()
            .C3 { profiles -> profiles.first { it.isPrimary } }
            .c6(1).n5()
            .b0 {
                isChangeRequired(it.getConsent(consentLabel), newValue)
            }
            .d0 {
                profileInteractor.updateConsent(consentLabel, newValue)
                    .l(s_2.x0(newValue))
            }
    }

    /**
     * && binds before ||, so this is MISSING, or the stored answer differs from newValue.
     */
    private fun isChangeRequired(consent: Profile.Consent, newValue: Boolean): Boolean =
        consent == Profile.Consent.MISSING ||
                consent == Profile.Consent.ACCEPTED && !newValue ||
                consent == Profile.Consent.REJECTED && newValue
}
