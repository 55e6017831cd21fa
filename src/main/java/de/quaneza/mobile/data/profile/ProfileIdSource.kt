/*
 * Fetches the profile with a fixed ID, passes forceRefresh to the repository and completes with
 * the first emission.
 */
package de.quaneza.mobile.data.profile

import io.reactivex.Single

class ProfileIdSource(private val profileId: String, private val interactor: ProfileRepository) : ProfileFetcher {

    override fun fetchProfile(forceRefresh: Boolean): Single<Profile> {
        return interactor.getProfile(profileId, forceRefresh).take(1L).singleOrError()
    }
}
