/*
 * Maps whether a device login is needed to HIDDEN if so, otherwise ENABLED. The check runs when
 * observeAvailability is called, not when subscribed.
 */
package de.quaneza.mobile.data.documents

import de.quaneza.mobile.data.auth.AuthInteractor
import de.quaneza.mobile.data.util.FeatureState
import io.reactivex.Single

class FreemiumAvailabilityProvider(private val authInteractor: AuthInteractor) {

    fun observeAvailability(): Single<FeatureState> = Single.just(authInteractor.needsDeviceLogin())
            .map { isFreemium -> if (isFreemium) FeatureState.HIDDEN else FeatureState.ENABLED }
}
