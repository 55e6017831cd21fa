package io.gallero.sap

import android.util.SparseArray
import kotlin.jvm.JvmStatic

/**
 * The gallero SDK license status.
 */
enum class LicenseStatus private constructor(val code: Int) {
    /**
     * Codes are not contiguous: the valid states are 0 and 1, and the failures start at 10.
     */
    StatusOkay(0),
    StatusTrial(1),
    StatusFailureNotSet(10),
    StatusFailureCorrupted(11),
    StatusFailureWrongOS(12),
    StatusFailureAppIDMismatch(13),
    StatusFailureExpired(14);

    companion object {

        private val statusesByCode: SparseArray<LicenseStatus> = SparseArray()

        init {
            for (value in LicenseStatus.values()) {
                statusesByCode.put(value.code, value)
            }
        }

        /**
         * Coverts the raw SDK status code into [LicenseStatus] enums.
         *
         * @param code The raw SDK status code.
         * @return The [LicenseStatus] representation of the status code.
         */
        @JvmStatic
        fun fromCode(code: Int): LicenseStatus {
            // A code without an entry, such as 2 or 9, throws instead of mapping to a failure
            // status.
            return statusesByCode.get(code) ?: throw IllegalStateException("No Status for code: $code")
        }
    }
}
