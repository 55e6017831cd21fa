package de.quaneza.mobile.data.documents.payment

import k.c.k0

/**
 * Implementations decide whether payment is offered at all, answered as a single Boolean.
 */
interface PaymentAvailability {
    fun isPaymentAvailable(): k0<Boolean>
}
