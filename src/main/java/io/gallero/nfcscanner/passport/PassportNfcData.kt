/*
 * Holds passport data read over NFC: DG1 items, DG2 items and a DG2 image, any of which may be
 * null.
 */
package io.gallero.nfcscanner.passport

import android.graphics.Bitmap

data class PassportNfcData(
    val dg1Data: Array<PassportNfcDg1DataItem>?,
    val dg2Data: Array<PassportNfcDg2DataItem>?,
    val dg2Image: Bitmap?
) {
    /**
     * Arrays are compared by content, not by reference, so two instances with equal items are
     * equal; a null array matches only another null.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PassportNfcData

        if (dg1Data != null) {
            if (other.dg1Data == null) return false
            if (!dg1Data.contentEquals(other.dg1Data)) return false
        } else if (other.dg1Data != null) return false
        if (dg2Data != null) {
            if (other.dg2Data == null) return false
            if (!dg2Data.contentEquals(other.dg2Data)) return false
        } else if (other.dg2Data != null) return false
        if (dg2Image != other.dg2Image) return false

        return true
    }

    /**
     * Uses content hashes for the arrays so that instances equal by content hash alike; each null
     * part contributes 0, and parts are combined with the multiplier 31.
     */
    override fun hashCode(): Int {
        var result = dg1Data?.contentHashCode() ?: 0
        result = 31 * result + (dg2Data?.contentHashCode() ?: 0)
        result = 31 * result + (dg2Image?.hashCode() ?: 0)
        return result
    }
}
