/*
 * Makes the chosen profile id the primary profile. It clears all ServiceLocator2 state only when
 * setPrimaryProfileId reports that the primary profile actually changed.
 */
package de.quaneza.mobile.main.profile

import de.quaneza.mobile.data.profile.ProfileRepository
import de.quaneza.mobile.data.profile.ProfileValueCallback
import de.quaneza.mobile.di.ServiceLocator2

class ProfileActionHandler(private val profileInteractor: ProfileRepository) : ProfileValueCallback {
    override fun onValueChanged(profileId: String) {
        // Select the primary profile; clear everything when it changed.
        val mainChanged = profileInteractor.setPrimaryProfileId(profileId)
        if (mainChanged) {
            ServiceLocator2.clearAll()
        }
    }
}
