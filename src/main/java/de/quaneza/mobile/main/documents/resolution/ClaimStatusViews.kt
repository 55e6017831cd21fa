/*
 * Binds a claim status to a TextView. When a holder is given, a start drawable and a label
 * resource are chosen by status and the view is made visible; without a holder, the drawables and
 * text are cleared.
 */
package de.quaneza.mobile.main.documents.resolution

import android.view.View
import android.widget.TextView
import de.quaneza.mobile.R
import de.quaneza.mobile.data.documents.claim.ClaimStatusHolder
import de.quaneza.mobile.data.documents.claim.Status

class ClaimStatusViews {
    companion object {
        /**
         * Updates [textView]s text and icons according to the passed claimStatusHolder.
         */
        fun applyClaimStatus(textView: TextView, claimStatusHolder: ClaimStatusHolder?) {
            if (claimStatusHolder != null) {
                // Select the appropriate state
                val (icon, label) = when (claimStatusHolder.status) {
                    Status.INREVIEW -> Pair(
                            R.drawable.ic_claim_wip,
                            R.string.Document_Claim_Status_InReview)
                    Status.DONE -> Pair(
                            R.drawable.ic_claim_done,
                            R.string.Document_Claim_Status_Done)
                    Status.SUBMITTED -> Pair(
                            R.drawable.ic_claim_submit,
                            R.string.Document_Claim_Status_Submitted)
                    else -> Pair(0, 0)
                }
                with(textView) {
                    visibility = View.VISIBLE
                    // An icon id of 0 leaves the view with no start drawable.
                    setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
                    setText(label)
                }
            } else {
                textView.setCompoundDrawables(null, null, null, null)
                textView.text = null
            }
        }
    }
}
