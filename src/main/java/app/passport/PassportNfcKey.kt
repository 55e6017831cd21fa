/*
 * Groups the document code and the birth and expiry dates that PassportNfcReader gives to the chip
 * scanner.
 */
package app.passport

import java.util.Date

data class PassportNfcKey(
    val documentCode: String,
    val birthDate: Date,
    val expiryDate: Date
)
