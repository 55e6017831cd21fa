package de.quaneza.mobile.appointment

/**
 * Listener for appointment date items.
 */
interface AppointmentDateListener {

    /**
     * Both callbacks identify the date item only by its position.
     */
    fun onDateSelected(position: Int)

    fun onDateRemoved(position: Int)
}
