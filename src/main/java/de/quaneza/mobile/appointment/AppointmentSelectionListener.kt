package de.quaneza.mobile.appointment

interface AppointmentSelectionListener {
    /**
     * selectedIndex is nullable, so implementations must handle an absent index.
     */
    fun onAppointmentSelected(selectedIndex: Int?, selectedId: Long, selectedIds: List<Int>)
}

/**
 * Position of the picked date in the list of preferred dates; null for a newly added date.
 */
typealias DateIndex = Int?

/**
 * A picked date as epoch milliseconds.
 */
typealias DateMillis = Long
