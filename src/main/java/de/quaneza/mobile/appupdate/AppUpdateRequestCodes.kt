/*
 * Fixed integer request codes for the immediate and flexible update flows.
 */
package de.quaneza.mobile.appupdate

object AppUpdateRequestCodes {
    const val IMMEDIATE_REQUEST_CODE = 1000
    const val FLEXIBLE_REQUEST_CODE = 1001
}
