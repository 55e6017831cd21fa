package de.quaneza.mobile.data.documents.payment

import k.c.k0

class PaymentProvidersUseCase(
    private val supportsPaymentFeatureUseCase: SupportsPaymentUseCase,
    private val paymentProvider: PaymentProvider
) {
    /**
     * Evaluated on each access. When payment is unsupported, an empty map is returned without
     * querying the provider.
     */
    val paymentProviders: k0<Map<String, PaymentProvider.ReferencePayableData>>
        get() = supportsPaymentFeatureUseCase.isSupported()
            .c0 { isSupported ->
                k0.s0(
                    if (isSupported) {
                        paymentProvider.getPayables()
                    } else {
                        emptyMap()
                    }
                )
            }

}
