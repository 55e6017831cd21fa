package de.quaneza.mobile.analytics.events

import android.os.Bundle
import de.quaneza.mobile.support.BundleBuilder

/**
 * The user has finished the payment review
 * @param bankName the bank used for the payment
 */
class DocumentPaymentReviewDoneEvent internal constructor(private val bankName: String) : AnalyticsEvent("document_payment_review_done") {

    /**
     * The bank name is reported under the "result" key, not under a key of its own.
     */
    override fun toBundle(): Bundle? {
        return BundleBuilder()
                .putString("result", bankName)
                .getBundle()
    }
}
