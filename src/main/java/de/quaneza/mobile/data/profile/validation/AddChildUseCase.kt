/*
 * Submits a child's coinsurance data with trimmed names, then reports whether the child counts as
 * a newborn by birthday.
 */
package de.quaneza.mobile.data.profile.validation

import de.quaneza.mobile.data.common.UriProvider
import de.quaneza.mobile.data.profile.ProfileRepository
import io.reactivex.Single
import java.util.Date

class AddChildUseCase(
    private val profileInteractor: ProfileRepository,
    private val newbornTimeUseCase: NewbornTimeUseCase
) {
    /**
     * The isNewborn result is emitted only after the submission completes. A failed submission
     * ends the Single with that error and no Boolean.
     */
    fun addChild(
        coinsurance: Boolean,
        name: String,
        surname: String,
        birthday: Date,
        startDate: Date,
        uriProviders: List<UriProvider>?,
        otherUriProviders: List<UriProvider>?
    ): Single<Boolean> =
        profileInteractor.submitChildCoinsurance(
                coinsurance, name.trim(), surname.trim(), birthday, startDate, uriProviders, otherUriProviders
            ).andThen(newbornTimeUseCase.isNewborn(birthday))
}
