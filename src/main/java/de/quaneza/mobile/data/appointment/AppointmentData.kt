/*
 * Gson model of an appointment request implementing AppointmentDraft, with @SerializedName giving
 * the wire names and @Keep keeping the class for reflection. The secondary constructor copies a
 * draft and converts its doctor into an AppointmentDoctor.
 */
package de.quaneza.mobile.data.appointment

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class AppointmentData(
    @SerializedName("profile_id") override val profileId: String?,
    override val doctor: AppointmentFormData,
    @SerializedName("appointment_reason_identifier") override val appointmentReasonIdentifier: String?,
    @SerializedName("appointment") override val appointmentDate: AppointmentDateSelection?,
    @SerializedName("additional_freetext") override val additionalFreetext: String?,
    @SerializedName("appointment_reason_notes") override val reasonFreeText: String?,
    @SerializedName("followed_primary_doctor_principle") override val followedPrimaryDoctorPrinciple: Boolean?
) : AppointmentDraft {

    /**
     * A draft with a null doctor fails here, because !! throws before the doctor is copied.
     */
    constructor(data: AppointmentDraft) : this(
        data.profileId,
        AppointmentDoctor(data.doctor!!),
        data.appointmentReasonIdentifier,
        data.appointmentDate,
        data.additionalFreetext,
        data.reasonFreeText,
        data.followedPrimaryDoctorPrinciple)
}
