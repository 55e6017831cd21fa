package de.quaneza.mobile.data.documents.payment

import de.quaneza.mobile.data.profile.ProfileFetcher
import de.quaneza.mobile.data.profile.Profile
import k.c.k0
import k.c.q0

class GiniTokenProvider(
        private val profileUseCase: ProfileFetcher,
        private val interactor: GiniTokenInteractor
) {

    /**
     * The token is requested per profile, so the profile is fetched first and its id is passed to
     * the interactor.
     */
    fun getToken(): k0<GiniToken> {
        return profileUseCase.fetchProfile()
                .c0 { profile -> tokenForProfile(profile) }
    }

    private fun tokenForProfile(profile: Profile): q0<GiniToken> {
        return interactor.fetchToken(profile.id)
    }
}
