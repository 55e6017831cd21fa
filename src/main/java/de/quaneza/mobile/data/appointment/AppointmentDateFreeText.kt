/*
 * Date selection of type "free_text" whose text is held in value, so selectedDates is always
 * empty.
 */
package de.quaneza.mobile.data.appointment

import androidx.annotation.Keep

@Keep
class AppointmentDateFreeText(override val type: String = "free_text", val value: String) : AppointmentDateSelection {
    override val selectedDates: List<Any>
        get() = emptyList()
}
