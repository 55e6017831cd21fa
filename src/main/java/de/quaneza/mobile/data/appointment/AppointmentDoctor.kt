/*
 * Doctor part of an appointment with Gson field names, where freeTextType is sent as "notes".
 */
package de.quaneza.mobile.data.appointment

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class AppointmentDoctor(
    override val selection: String?,
    @SerializedName("type_identifier") override val typeIdentifier: String?,
    override val city: String?,
    override val zip: String?,
    override val name: String?,
    @SerializedName("phone_number") override val phoneNumber: String?,
    @SerializedName("notes") override val freeTextType: String?)  : AppointmentFormData {

    /**
     * Copies every field from any AppointmentFormData, so AppointmentData always holds this
     * concrete doctor type.
     */
    constructor(doctor: AppointmentFormData) : this(doctor.selection,doctor.typeIdentifier,doctor.city,doctor.zip,doctor.name,doctor.phoneNumber,doctor.freeTextType)

}
