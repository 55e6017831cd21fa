/*
 * Reports whether the vaccine alert is on, as the inverse of the disabled feature flag.
 */
package de.quaneza.mobile.data.appointment

import de.quaneza.mobile.pin2.FeatureFlags
import io.reactivex.Single

class VaccineAlertChecker(private val propertyProvider: FeatureFlags) {
    /**
     * The flag is read once, when this method is called, not when the Single is subscribed.
     */
    fun observeVaccineAlertEnabled() = Single.just(!propertyProvider.isCovidVaccineAlertDisabled)
}
