/*
 * Mutable, parcelable doctor details; every field is an optional constructor var defaulting to
 * null, so a no-argument instance is an empty form that @Parcelize restores field by field.
 */
package de.quaneza.mobile.appointment

import android.os.Parcelable
import de.quaneza.mobile.data.appointment.AppointmentForm
import kotlinx.parcelize.Parcelize

@Parcelize
class AppointmentDoctor(
    override var selection: String? = null,
    override var typeIdentifier: String? = null,
    override var city: String? = null,
    override var zip: String? = null,
    override var name: String? = null,
    override var phoneNumber: String? = null,
    override var freeTextType: String? = null
) : AppointmentForm, Parcelable
