/*
 * Backs the payment consent's viewed flag with the interactions recorder: any recorded
 * payment-consent interaction counts as viewed, and marking records one more.
 */
package de.quaneza.mobile.main.documents.payment

import de.quaneza.mobile.R
import de.quaneza.mobile.interactions.InteractionsRecorder
import de.quaneza.mobile.data.documents.payment.ViewedStorage

class ConsentTrackerAdapter(private val tracker: InteractionsRecorder) : ViewedStorage {
    override fun isViewed(): Boolean =
        tracker.hasAny(R.string.inter_view_payment_consent)

    override fun markViewed() {
        tracker.recordNext(R.string.inter_view_payment_consent)
    }
}
