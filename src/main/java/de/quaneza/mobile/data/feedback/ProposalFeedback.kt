/*
 * FeedbackData of proposal type whose rating is passed on as its star value.
 */
package de.quaneza.mobile.data.feedback

import java.io.Serializable

class ProposalFeedback(
    val rating: Int?
) : FeedbackData(FeedbackTypes.PROPOSAL_TYPE, rating), Serializable
