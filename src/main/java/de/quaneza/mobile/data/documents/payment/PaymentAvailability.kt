/*
 * Reports, as a single Boolean, whether payment can be offered.
 */
package de.quaneza.mobile.data.documents.payment

import io.reactivex.Single

interface PaymentAvailability {
    fun isPaymentAvailable(): Single<Boolean>
}
