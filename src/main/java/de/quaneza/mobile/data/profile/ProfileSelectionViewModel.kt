package de.quaneza.mobile.data.profile

class ProfileSelectionViewModel(
    private val profileInteractor: ProfileRepository,
    private val changeActiveProfileUseCase: ProfileValueCallback
) {

    /**
     * Keeps profile (selection data) for future reuse.
     */
    private var lastState: ProfileSelectionState? = null

    /**
     * Indicates if the user has more than one profile.
     */
    val hasMultipleProfiles: Boolean
        get() = (lastState?.profileList ?: emptyList()).size > 1

    /**
     * Observes a profile selection state.
     *
     * @return The observable.
     */
    fun observeSelection() = profileInteractor.getProfile()
        .flatMap { loadSelectionFor(it) }
        .doOnNext { cacheSelection(it) }

    /**
     * Each active-profile emission starts a new list load, and flatMap merges all of their
     * results.
     */
    private fun loadSelectionFor(activeProfile: Profile) =
        profileInteractor.getProfiles()
            .map { buildSelection(activeProfile, it) }

    private fun buildSelection(activeProfile: Profile, list: List<Profile>) =
        ProfileSelectionState().apply {
            this.activeProfile = activeProfile
            this.profileList = list
        }

    /**
     * hasMultipleProfiles reads this cache, so it stays false until a selection has been observed.
     */
    private fun cacheSelection(selection: ProfileSelectionState) {
        lastState = selection
    }

    /**
     * Updates the active profile.
     *
     * @param profile The profile to activate.
     */
    fun changeActiveProfile(profile: Profile) {
        // Only the id is passed on; the observed selection changes when the repository emits
        // again.
        changeActiveProfileUseCase.onValueChanged(profile.id)
    }
}
