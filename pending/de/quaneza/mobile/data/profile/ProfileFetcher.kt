package de.quaneza.mobile.data.profile

import k.c.k0

interface ProfileFetcher {

    /**
     * fresh defaults to false, so callers that omit it do not ask for a fresh profile.
     */
    fun fetchProfile(fresh: Boolean = false): k0<Profile>
}
