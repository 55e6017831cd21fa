/*
 * Supplies the provider's payable map when payment is supported, otherwise an empty map.
 */
package de.quaneza.mobile.data.documents.payment

import io.reactivex.Single

class PaymentProvidersUseCase(
    private val supportsPaymentFeatureUseCase: SupportsPaymentUseCase,
    private val paymentProvider: PaymentProvider
) {
    /**
     * Each read of this property builds a new Single that repeats the support check.
     */
    val paymentProviders: Single<Map<String, PaymentProvider.ReferencePayableData>>
        get() = supportsPaymentFeatureUseCase.isSupported()
            .flatMap { isSupported ->
                Single.just(
                    if (isSupported) {
                        // getPayables runs synchronously inside flatMap, so a thrown exception
                        // becomes an error of the Single.
                        paymentProvider.getPayables()
                    } else {
                        emptyMap()
                    }
                )
            }

}
