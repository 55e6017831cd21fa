/*
 * Gets a client token for the current profile in two steps. It fetches the profile, then asks the
 * interactor for a token using that profile's id. If the profile fetch fails, no token request is
 * made and the error reaches the caller.
 */
package de.quaneza.mobile.data.documents.payment

import de.quaneza.mobile.data.profile.ProfileFetcher
import de.quaneza.mobile.data.profile.Profile
import io.reactivex.Single
import io.reactivex.SingleSource

class GiniTokenProvider(
        private val profileUseCase: ProfileFetcher,
        private val interactor: GiniTokenInteractor
) {

    fun getToken(): Single<GiniToken> {
        return profileUseCase.fetchProfile()
                .flatMap { profile -> tokenForProfile(profile) }
    }

    private fun tokenForProfile(profile: Profile): SingleSource<GiniToken> {
        return interactor.fetchToken(profile.id)
    }
}
