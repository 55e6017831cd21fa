/*
 * Mutable, parcelable holder for an appointment request; every field is a constructor var, so
 * @Parcelize saves and restores all of them, and all start null except doctor, which starts as an
 * empty AppointmentDoctor.
 */
package de.quaneza.mobile.appointment

import android.os.Parcelable
import de.quaneza.mobile.data.appointment.AppointmentDateSelection
import de.quaneza.mobile.data.appointment.MutableAppointmentData
import de.quaneza.mobile.data.appointment.AppointmentForm
import kotlinx.parcelize.Parcelize

@Parcelize
class AppointmentData(
    override var profileId: String? = null,
    override var doctor: AppointmentForm = AppointmentDoctor(),
    override var appointmentReasonIdentifier: String? = null,
    override var appointmentDate: AppointmentDateSelection? = null,
    override var additionalFreetext: String? = null,
    override var reasonFreeText: String? = null,
    override var followedPrimaryDoctorPrinciple: Boolean? = null
) : MutableAppointmentData, Parcelable
