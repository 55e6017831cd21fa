package de.quaneza.mobile.data.profile

import k.c.k0

class InteractorProfileSource(private val interactor: ProfileRepository) : ProfileFetcher {

    /**
     * forceRefresh is ignored here; getProfile takes no argument.
     */
    override fun fetchProfile(forceRefresh: Boolean): k0<Profile> {
        return interactor.getProfile().c6(1).n5()
    }
}
