/*
 * Turns a failing availability check into a logged false, so callers receive false instead of an
 * error.
 */
package de.quaneza.mobile.data.documents.payment

import de.quaneza.mobile.data.util.DebugLog
import io.reactivex.Single

class PaymentVerifierUseCase(private val verifier: PaymentAvailability) {

    fun isVerified(): Single<Boolean> = verifier
        .isPaymentAvailable()
        .onErrorReturn {
            DebugLog.logException(it)
            false
        }
}
