/*
 * Decides whether payment is offered for a profile by running four checks in order: German app
 * language, pay-by-bank not disabled, accepted payment-extraction consent, and verified bank
 * availability.
 */
package de.quaneza.mobile.data.documents.payment

import de.quaneza.mobile.core.Schedulers
import de.quaneza.mobile.pin2.FeatureFlags
import de.quaneza.mobile.pin2.LanguageSettings
import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.data.profile.ProfileRepository
import io.reactivex.Single

/**
 * takeUntil ends the chain at the first false. For a non-German language, later sources are never
 * subscribed and the profile is not loaded. An error or empty profile stream fails the Single.
 */
class PaymentAvailabilityUseCase(
    private val langProvider: LanguageSettings,
    private val profileInteractor: ProfileRepository,
    private val bankUseCase: PaymentVerifierUseCase,
    private val propertyRegistry: FeatureFlags,
    private val schedulers: Schedulers
) {
    // Checks run in order and stop at the first false; the last emitted value is the result
    fun isPaymentAvailable(profileId: String): Single<Boolean> = Single.concat(
        Single.just(langProvider.language == "de"),
        Single.just(!propertyRegistry.isPayByBankDisabled),
        profileInteractor
            .getProfile(profileId, false).singleOrError()
            .map { it.paymentExtractionConsent == Profile.Consent.ACCEPTED },
        bankUseCase.isVerified().compose(schedulers.applySingle())
    ).takeUntil { p -> !p }.lastOrError()
}
