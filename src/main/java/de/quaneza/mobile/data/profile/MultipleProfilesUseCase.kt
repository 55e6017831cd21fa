/*
 * Loads all profiles and then the active profile into one ProfileSelectionState, which it emits
 * once both are filled. The two repository reads run in sequence, and each takes its first
 * emission with the schedulers transformer applied. forceRefresh affects only the list read.
 */
package de.quaneza.mobile.data.profile

import de.quaneza.mobile.core.Schedulers
import io.reactivex.Single

class MultipleProfilesUseCase(
    private val profileInteractor: ProfileRepository,
    private val schedulers: Schedulers
) {

    fun getMultipleProfiles(forceRefresh: Boolean): Single<ProfileSelectionState> {
        return Single.just(ProfileSelectionState())
            .flatMap { multipleProfiles ->
                profileInteractor.getProfiles(forceRefresh)
                    .map { profileList ->
                        multipleProfiles.profileList = profileList
                        // The same state instance is mutated and passed on, so the second step
                        // fills the object the first step returned.
                        multipleProfiles
                    }
                    .firstOrError()
                    .compose(schedulers.applySingle())
            }
            .flatMap { multipleProfiles ->
                profileInteractor.getProfile()
                    .map { activeProfile ->
                        multipleProfiles.activeProfile = activeProfile
                        multipleProfiles
                    }
                    .firstOrError()
                    .compose(schedulers.applySingle())
            }
    }
}
