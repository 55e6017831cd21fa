/*
 * Turns the profile stream for an id into one value, the profile's application date, which
 * loadFilters uses as the earliest selectable date.
 */
package de.quaneza.mobile.data.documents.filter

import de.quaneza.mobile.core.Schedulers
import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.data.profile.ProfileRepository
import java.util.Date

class GetContractStartDate(
    private val profileInteractor: ProfileRepository,
    private val schedulers: Schedulers
) {
    /**
     * Keeps only the first profile; if the stream completes without one, singleOrError fails
     * instead.
     */
    fun execute(profileId: String): io.reactivex.Single<Date> = profileInteractor.getProfile(profileId, false)
        .take(1)
        .singleOrError()
        .map { profile -> extractApplicationDate(profile) }
        .compose(schedulers.applySingle())

    private fun extractApplicationDate(profile: Profile) = profile.applicationDate
}
