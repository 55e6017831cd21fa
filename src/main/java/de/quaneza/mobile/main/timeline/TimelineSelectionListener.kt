package de.quaneza.mobile.main.timeline

/**
 * Listener for a selection.
 */
fun interface TimelineSelectionListener {
    /**
     * Called with the selected value.
     */
    fun onSelected(selected: String)
}
