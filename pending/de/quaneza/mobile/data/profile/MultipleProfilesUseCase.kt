package de.quaneza.mobile.data.profile

import de.quaneza.mobile.core.Schedulers
import k.c.k0

class MultipleProfilesUseCase(
    private val profileInteractor: ProfileRepository,
    private val schedulers: Schedulers
) {

    fun getMultipleProfiles(forceRefresh: Boolean): k0<ProfileSelectionState> {
        // The state object is created once per call and mutated by both steps. The list is set
        // before the active profile. forceRefresh reaches only getProfiles.
        return k0.s0(ProfileSelectionState())
            .c0 { multipleProfiles ->
                profileInteractor.getProfiles(forceRefresh)
                    .C3 { profileList ->
                        multipleProfiles.setProfileList(profileList)
                        multipleProfiles
                    }
                    .m2()
                    .o(schedulers.maybeScheduler())
            }
            .c0 { multipleProfiles ->
                profileInteractor.getProfile()
                    .C3 { activeProfile ->
                        multipleProfiles.setActiveProfile(activeProfile)
                        multipleProfiles
                    }
                    .m2()
                    .o(schedulers.maybeScheduler())
            }
    }
}
