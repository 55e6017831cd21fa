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
     * The contract start is the profile's applicationDate. It becomes minDate and the initial
     * fromDate in the presenter.
     */
    fun execute(profileId: String): k.c.k0<Date> = profileInteractor.getProfile(profileId, false)
        .c6(1)
        .n5()
        .u0 { profile -> extractApplicationDate(profile) }
        .o(schedulers.applySingle())

    private fun extractApplicationDate(profile: Profile) = profile.applicationDate
}
