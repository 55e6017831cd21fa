/*
 * Holds the chosen dates, exposes them as selectedDates, and defaults type to "common".
 */
package de.quaneza.mobile.data.appointment

class DoctorDateSelection(
        override val type: String = "common",
        val dates: List<SelectedDate>
) : AppointmentDateSelection {
    override val selectedDates: List<SelectedDate> get() = dates
}
