package de.quaneza.mobile.data.profile

import k.c.k0

class ProfileIdSource(private val profileId: String, private val interactor: ProfileRepository) : ProfileFetcher {

    /**
     * Both the id and forceRefresh reach the repository.
     */
    override fun fetchProfile(forceRefresh: Boolean): k0<Profile> {
        return interactor.getProfileById(profileId, forceRefresh).c6(1L).n5()
    }
}
