package de.quaneza.mobile.appointment

interface AppointmentSelectionListener {
    /**
     * selectedIndex is nullable, so implementations must handle an absent index.
     */
    fun onAppointmentSelected(selectedIndex: Int?, selectedId: Long, selectedIds: List<Int>)
}
