/*
 * Groups the three cheque fields, the raw recognized string and the detected polygon.
 */
package io.gallero.chequescanner.model

data class Result(
    @JvmField val routingNumber: ChequeField,
    @JvmField val accountNumber: ChequeField,
    @JvmField val chequeNumber: ChequeField,
    @JvmField val rawString: String,
    @JvmField val polygon: DetectedQuad
)
