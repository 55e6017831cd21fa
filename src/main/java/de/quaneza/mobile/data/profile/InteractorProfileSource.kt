/*
 * Supplies the repository's current profile as a single value from its first emission and ignores
 * forceRefresh.
 */
package de.quaneza.mobile.data.profile

import io.reactivex.Single

class InteractorProfileSource(private val interactor: ProfileRepository) : ProfileFetcher {

    override fun fetchProfile(forceRefresh: Boolean): Single<Profile> {
        return interactor.getProfile().take(1).singleOrError()
    }
}
