package de.quaneza.mobile.data.documents

import de.quaneza.mobile.data.auth.AuthInteractor
import de.quaneza.mobile.data.util.FeatureState
import io.reactivex.Single

/**
 * Export of documents needs a signed-in account: an account that is only signed in on the device
 * (freemium) gets it disabled. Read when subscribed.
 */
class DocumentsAuthGate(private val authInteractor: AuthInteractor) {

    fun observeAvailability(): Single<FeatureState> = Single.fromCallable {
        if (authInteractor.needsDeviceLogin()) FeatureState.DISABLED else FeatureState.ENABLED
    }
}
