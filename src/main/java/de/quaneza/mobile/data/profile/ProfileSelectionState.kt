package de.quaneza.mobile.data.profile

/**
 * The select profile state
 */
class ProfileSelectionState {
    /**
     * Both lateinit properties throw if read before they are assigned.
     */
    lateinit var profileList: List<Profile>

    lateinit var activeProfile: Profile
}
