package de.quaneza.mobile.data.profile

import k.c.k0

class PrimaryProfileSource(private val interactor: ProfileRepository) : ProfileFetcher {

    override fun fetchProfile(forceRefresh: Boolean): k0<Profile> {
        // firstOrNull yields null when no profile in the list is primary.
        return interactor.getProfiles(forceRefresh)
            .c6(1)
            .n5()
            .u0 { profiles -> profiles.firstOrNull { it.isPrimary } }
    }
}
