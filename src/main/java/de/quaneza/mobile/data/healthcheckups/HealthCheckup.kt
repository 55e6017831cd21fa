/*
 * Gson-mapped checkup record for a profile, with snake_case JSON keys bound through
 * SerializedName. It is Serializable so lists of it can sit inside saved view-model state. The
 * performed-dates list is private and may be null; callers read it through getPerformedCheckups,
 * which never returns null. isDone is derived from the two availability flags.
 */
package de.quaneza.mobile.data.healthcheckups

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Date

@Keep
class HealthCheckup(

    val id: String,

    val name: String,

    val description: String,

    @SerializedName("is_available")
    val isAvailable: Boolean,

    @SerializedName("is_ready")
    private val isReady: Boolean,

    @SerializedName("start_age")
    val startAge: Int,

    @SerializedName("recurrence_frequency")
    val recurrenceFrequency: String,

    @SerializedName("icon_url")
    val iconUrl: String,

    @SerializedName("appointment_booking")
    val appointmentBookingInfo: AppointmentBookingInfo?,

    @SerializedName("has_regulated_checkup_fees")
    val hasRegulatedCheckupFees: Boolean,

    @SerializedName("general_info")
    val generalInfo: String?,

    @SerializedName("actions_info")
    val actionsInfo: String?,

    @SerializedName("results_info")
    val resultsInfo: String?,

    @SerializedName("refund_info")
    val refundInfo: String?,

    @SerializedName("last_checkup")
    val lastCheckup: Date?,

    @SerializedName("next_checkup")
    val nextCheckup: Date?,

    @SerializedName("performed_dates")
    private val performedDates: List<PerformedCheckup>?

) : Serializable {

    fun getPerformedCheckups(): List<PerformedCheckup> {
        return performedDates ?: emptyList()
    }

    /**
     * True only when the checkup is available and not ready. For example, isAvailable true and
     * isReady false gives done, while isAvailable false is never done.
     */
    val isDone: Boolean get() = isAvailable && !isReady
}
