package de.quaneza.mobile.data.documents.payment

import de.quaneza.mobile.core.Schedulers
import de.quaneza.mobile.pin2.FeatureFlags
import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.data.profile.ProfileFetcher
import io.reactivex.Single

/**
 * Same checks as the availability use case but without the language check, and it uses the fetched
 * profile instead of a given profile id.
 */
class SupportsPaymentUseCase(
    private val profileUseCase: ProfileFetcher,
    private val bankUseCase: PaymentVerifierUseCase,
    private val propertyRegistry: FeatureFlags,
    private val schedulers: Schedulers
) {
    // Checks run in order and stop at the first false; the last emitted value is the result
    fun isSupported(): Single<Boolean> = Single.concat(
        Single.just(!propertyRegistry.isPayByBankDisabled),
        profileUseCase.fetchProfile()
            .map { it.paymentExtractionConsent == Profile.Consent.ACCEPTED },
        bankUseCase.isVerified().compose(schedulers.applySingle())
    ).takeUntil { p -> !p }.lastOrError()
}
