/*
 * Date selection of type "common" whose selected dates are its own list of dates.
 */
package de.quaneza.mobile.data.appointment

import androidx.annotation.Keep

@Keep
class AppointmentDate(override val type: String = "common", val dates: List<AppointmentDateItem>) : AppointmentDateSelection {

    override val selectedDates: List<AppointmentDateItem>
        get() = dates
}
