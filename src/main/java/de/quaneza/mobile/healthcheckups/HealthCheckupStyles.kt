package de.quaneza.mobile.healthcheckups

/**
 * UI constants for the checkups list.
 */
internal object HealthCheckupStyles {
    /**
     * Overlay alpha for items that are not available. 0 would hide the overlay and 1 would cover
     * the row fully.
     */
    const val DISABLED_ALPHA = 0.5f
}
