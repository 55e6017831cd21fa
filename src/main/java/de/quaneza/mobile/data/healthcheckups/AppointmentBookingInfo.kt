/*
 * Appointment booking details for a checkup. Gson maps them from the JSON keys doctor_type and
 * reason, and the class is Java-serializable.
 */
package de.quaneza.mobile.data.healthcheckups

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class AppointmentBookingInfo(
    @SerializedName("doctor_type")
    val doctorType: String,
    @SerializedName("reason")
    val reason: AppointmentReason
) : Serializable
