package de.quaneza.mobile.data.appointment

import java.io.Serializable

/**
 * Every setter accepts null. Implementations must also be Serializable.
 */
interface AppointmentForm : AppointmentFormData, Serializable {
    fun setSelection(id: String?)

    fun setName(name: String?)

    fun setZip(zip: String?)

    fun setCity(city: String?)

    fun setTypeIdentifier(type: String?)

    fun setPhoneNumber(phone: String?)

    fun setFreeTextType(type: String?)
}
