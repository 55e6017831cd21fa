/*
 * Decides whether to show the payment prompt. Cheap local checks run first and return false
 * straight away if the prompt was already viewed, the language is not "de", or pay-by-bank is
 * disabled. Otherwise the profile fetch and the banking app check are zipped together. The result
 * is true only if both succeed and the profile qualifies.
 */
package de.quaneza.mobile.data.documents.payment

import de.quaneza.mobile.data.profile.InteractorProfileSource
import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.core.Schedulers
import de.quaneza.mobile.pin2.LanguageSettings
import de.quaneza.mobile.pin2.FeatureFlags
import io.reactivex.Single

class PaymentPromptUseCase(
        private val viewedUseCase: ViewedStorage,
        private val langProvider: LanguageSettings,
        private val activeProfileUseCase: InteractorProfileSource,
        private val bankingAppPresentUseCase: PaymentVerifierUseCase,
        private val propertyRegister: FeatureFlags,
        private val schedulers: Schedulers
) {
    fun shouldShowPrompt(): Single<Boolean> {
        if (viewedUseCase.isViewed() || langProvider.language != "de" || propertyRegister.isPayByBankDisabled) {
            return Single.just(false)
        }
        return Single.zip(
                activeProfileUseCase.fetchProfile(),
                bankingAppPresentUseCase.isVerified().compose(schedulers.applySingle())
        ) { profile, isBankingAppPresent -> isPromptEligible(profile, isBankingAppPresent) }
    }

    private fun isPromptEligible(profile: Profile, isBankingAppPresent: Boolean): Boolean {
        // All four conditions must hold. For example, a primary, non-freemium profile with missing
        // consent still gives false if the banking app check returns false.
        return profile.isPrimary && !profile.isFreemium() && (profile.paymentExtractionConsent == Profile.Consent.MISSING) && isBankingAppPresent
    }
}
