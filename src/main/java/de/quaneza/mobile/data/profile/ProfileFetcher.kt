/*
 * Supplies the user's profile as a Single; fresh defaults to false.
 */
package de.quaneza.mobile.data.profile

import io.reactivex.Single

interface ProfileFetcher {

    fun fetchProfile(fresh: Boolean = false): Single<Profile>
}
