package de.quaneza.mobile.data.documents.payment

import k.c.k0

class ReferencePayableUseCase(private val paymentProvider: PaymentProvider) {
    /**
     * Checks a single reference and reduces the result to its isPayable flag.
     */
    fun isPayable(referenceId: String, provider: String): k0<Boolean> {
        return paymentProvider.checkPayables(listOf(
                PaymentProvider.ReferencePayableRequestParam(referenceId, provider)
        )).C3 { payableData -> toPayableFlag(payableData) }.m2()
    }

    private fun toPayableFlag(payableData: PaymentProvider.ReferencePayableData): Boolean {
        return payableData.isPayable
    }
}
