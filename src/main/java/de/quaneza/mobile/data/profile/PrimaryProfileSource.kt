package de.quaneza.mobile.data.profile

import io.reactivex.Single

class PrimaryProfileSource(private val interactor: ProfileRepository) : ProfileFetcher {

    override fun fetchProfile(forceRefresh: Boolean): Single<Profile> {
        // Falls back to the first profile when no profile in the list is primary.
        return interactor.getProfiles(forceRefresh)
            .take(1)
            .singleOrError()
            .map { profiles -> profiles.firstOrNull { it.isPrimary } ?: profiles.first() }
    }
}
