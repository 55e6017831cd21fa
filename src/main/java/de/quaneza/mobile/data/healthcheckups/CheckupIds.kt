/*
 * Constant string identifier for the professional tooth cleaning checkup.
 */
package de.quaneza.mobile.data.healthcheckups

object CheckupIds {

    const val PROFESSIONAL_TOOTH_CLEANING_ID = "professional_tooth_cleaning"
}
