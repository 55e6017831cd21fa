/*
 * Holds a label, optional free text and a read-only disclaimer flag.
 */
package de.quaneza.mobile.data.appointment

class AppointmentNotice(val label: String, val freeText: String?, private val showDisclaimer: Boolean) {
    val isDisclaimerShown: Boolean
        get() = showDisclaimer
}
