package de.quaneza.mobile.data.appointment

import de.quaneza.mobile.pin2.FeatureFlags
import k.c.k0

class VaccineAlertChecker(private val propertyProvider: FeatureFlags) {
    /**
     * The flag is read once, when this is called, and negated.
     */
    fun observeVaccineAlertEnabled() = k0.s0(!propertyProvider.isCovidVaccineAlertDisabled)
}
