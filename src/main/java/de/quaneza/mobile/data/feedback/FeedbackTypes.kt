/*
 * Constant type strings for FeedbackData.type, sent as comment_type.
 */
package de.quaneza.mobile.data.feedback

object FeedbackTypes {
    const val VISA_UPLOAD_TYPE = "visa_upload"
    const val PROPOSAL_TYPE = "proposal"
}
