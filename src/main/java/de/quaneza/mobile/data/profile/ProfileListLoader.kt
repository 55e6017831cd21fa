/*
 * Loads the first profile list from the locator's interactor and errors if none arrives.
 */
package de.quaneza.mobile.data.profile

import de.quaneza.mobile.pin2.ServiceLocator

class ProfileListLoader(private val locator: ServiceLocator) {

    fun loadProfiles() = locator.getProfileInteractor().getProfiles().take(1).singleOrError()
}
