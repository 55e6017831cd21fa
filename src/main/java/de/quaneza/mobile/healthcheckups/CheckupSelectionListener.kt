/*
 * Callback that hands the health checkup a user picked to whoever listens.
 */
package de.quaneza.mobile.healthcheckups

import de.quaneza.mobile.data.healthcheckups.HealthCheckup

interface CheckupSelectionListener {
    fun onCheckupSelected(checkup: HealthCheckup)
}
