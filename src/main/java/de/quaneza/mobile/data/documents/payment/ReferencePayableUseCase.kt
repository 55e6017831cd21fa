/*
 * Checks one reference by sending a single-item request to the provider and keeping the payable
 * flag of the first emitted result. If the provider emits nothing, the Single fails with an error.
 */
package de.quaneza.mobile.data.documents.payment

import io.reactivex.Single

class ReferencePayableUseCase(private val paymentProvider: PaymentProvider) {
    fun isPayable(referenceId: String, provider: String): Single<Boolean> {
        return paymentProvider.checkPayables(listOf(
                PaymentProvider.ReferencePayableRequestParam(referenceId, provider)
        )).map { payableData -> toPayableFlag(payableData) }.firstOrError()
    }

    private fun toPayableFlag(payableData: PaymentProvider.ReferencePayableData): Boolean {
        return payableData.isPayable
    }
}
