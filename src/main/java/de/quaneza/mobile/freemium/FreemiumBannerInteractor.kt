package de.quaneza.mobile.freemium

import de.quaneza.mobile.data.auth.AuthInteractor
import io.reactivex.Completable
import io.reactivex.Single

class FreemiumBannerInteractor(
    private val authInteractor: AuthInteractor,
    private val repository: BannerStateRepository,
) {

    fun markBannerShown(): Completable {
        return repository.markBannerShown()
    }

    fun shouldShowBanner(): Single<Boolean> {
        // The banner shows only if it was not yet marked shown and the user is in freemium mode.
        // needsDeviceLogin is read when the Single emits.
        return repository.shouldShowBanner().map { it && authInteractor.needsDeviceLogin() }
    }


}
