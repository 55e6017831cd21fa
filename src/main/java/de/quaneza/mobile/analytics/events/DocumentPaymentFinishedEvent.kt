package de.quaneza.mobile.analytics.events

import android.os.Bundle
import de.quaneza.mobile.support.BundleBuilder

/**
 * The payment of a document has been finished
 * @param isYes Whether the result is "yes" (true) or "no" (false)
 */
class DocumentPaymentFinishedEvent internal constructor(private val isYes: Boolean) : AnalyticsEvent("document_payment_finished") {

    /**
     * The boolean is sent as the string "yes" or "no" under "result", never as true or false.
     */
    override fun toBundle(): Bundle? {
        return BundleBuilder()
                .putString("result", if (isYes) "yes" else "no")
                .getBundle()
    }
}
