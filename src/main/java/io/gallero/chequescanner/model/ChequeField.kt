/*
 * Holds one recognized cheque value and its confidence, turning the integer type code into a
 * ChequeFieldType.
 */
package io.gallero.chequescanner.model

class ChequeField(type: Int, @JvmField val value: String, @JvmField var confidence: Double) {
    @JvmField
    val type: ChequeFieldType = typeFromCode(type)

    /**
     * Codes 1 to 3 map to named types; any other code, such as 0 or 7, becomes Undefined.
     */
    private fun typeFromCode(code: Int) = when (code) {
        1 -> ChequeFieldType.AccountNumber
        2 -> ChequeFieldType.RoutingNumber
        3 -> ChequeFieldType.ChequeNumber
        else -> ChequeFieldType.Undefined
    }
}
