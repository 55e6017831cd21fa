package de.quaneza.mobile.data.documents.payment

import de.quaneza.mobile.data.util.DebugLog
import k.c.k0

class PaymentVerifierUseCase(private val verifier: PaymentAvailability) {

    fun isVerified(): k0<Boolean> = verifier
        .isPaymentAvailable()
        .M0 {
            // Errors are logged and counted as unverified, so payment stays off.
            DebugLog.logException(it)
            false
        }
}
