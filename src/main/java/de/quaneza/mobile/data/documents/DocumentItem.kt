/*
 * Describes one document in a list: its date, thumbnail, read state, category, owning profile, and
 * optional claim, resolution and payment details.
 */
package de.quaneza.mobile.data.documents

import de.quaneza.mobile.conversation.TrackableItem
import de.quaneza.mobile.data.documents.claim.ClaimStatusHolder
import de.quaneza.mobile.data.documents.claim.ResolutionSummary
import de.quaneza.mobile.data.documents.payment.PaymentData

import java.util.Date

interface DocumentItem : TrackableItem {
    val date: Date
    val thumbnail: String
    val isRead: Boolean
    val categoryId: String
    val claimableInfo: ClaimStatusHolder?
    val resolutionData: ResolutionSummary?
    val paymentData: PaymentData?
    var profileId: String
    /**
     * Returns true only when payment data exists, has a due date and is marked paid. Null payment
     * data yields false.
     */
    fun hasPaidMark() = paymentData?.let { it.dueAt != null && it.paid } ?: false
}
