/*
 * Reports payment as available when the d result of the GiniHealth instance, given the app's
 * package manager, is empty; the check runs inside suspendMap on a Single.
 */
package de.quaneza.mobile.main.documents.payment

import android.content.Context
import de.quaneza.mobile.data.documents.payment.PaymentAvailability
import de.quaneza.mobile.data.util.logging.suspendMap
import io.reactivex.Single
import net.melviren.android.health.sdk.GiniHealth

class BankVerifier(
    private val context: Context,
    private val gini: GiniHealth,
) : PaymentAvailability {

    override fun isPaymentAvailable(): Single<Boolean> =
        Single.just(gini).suspendMap {
            it.d(context.packageManager).isEmpty()
        }
}
