package de.quaneza.mobile.shortcut

import de.quaneza.mobile.data.auth.AuthInteractor
import de.quaneza.mobile.data.profile.ProfileFeature
import de.quaneza.mobile.data.profile.ProfileFeaturesUseCase
import io.reactivex.Single

/**
 * Determines which app shortcuts can be used, depending on the supported features.
 */
class ShortcutFeatureSupportUseCase(
    private val authInteractor: AuthInteractor,
    private val profileFeatureSupportUseCase: ProfileFeaturesUseCase
) {

    // Freemium users have no supported features.
    fun fetchSupportedFeatures(): Single<Array<ProfileFeature>> {
        // isFreemium() is read once, when this method is called, not each time the returned Single
        // is subscribed.
        return Single.just(authInteractor.needsDeviceLogin())
                .flatMap { resolveFeatures(it) }
    }

    private fun resolveFeatures(isFreemium: Boolean): Single<Array<ProfileFeature>> = when (isFreemium) {
        false -> profileFeatureSupportUseCase.getSupportedFeatures()
        // Freemium users skip the profile lookup and get an empty array, so no feature-based
        // shortcut is offered.
        true -> Single.just(emptyArray())
    }
}
