/*
 * A feedback_send event with content type proposal and nothing else.
 */
package de.quaneza.mobile.analytics.events

class FeedbackSendProposalEvent : FeedbackSendEvent(FeedbackTypes.PROPOSAL)
