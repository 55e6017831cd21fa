/*
 * Mutable, serializable form that re-declares the appointment data fields as writable nullable
 * strings.
 */
package de.quaneza.mobile.data.appointment

import java.io.Serializable

interface AppointmentForm : AppointmentFormData, Serializable {
    override var selection: String?

    override var name: String?

    override var zip: String?

    override var city: String?

    override var typeIdentifier: String?

    override var phoneNumber: String?

    override var freeTextType: String?
}
