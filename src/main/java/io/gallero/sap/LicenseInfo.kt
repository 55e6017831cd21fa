package io.gallero.sap

import java.util.Date

/**
 * License information object.
 */
class LicenseInfo internal constructor(
    /** Current state of the license.  */
    val status: LicenseStatus,
    /** Expiration date of the license. Can be `null`.  */
    val expirationDate: Date?) {

    /**
     * License has a valid state.
     */
    fun isValid(): Boolean {
        // Only StatusOkay and StatusTrial count as valid. Every StatusFailure value is invalid.
        return status == LicenseStatus.StatusOkay || status == LicenseStatus.StatusTrial
    }

}
