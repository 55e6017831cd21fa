/*
 * A feedback event with content type proposal and no other values.
 */
package de.quaneza.mobile.analytics.events

class FeedbackProposalEvent : FeedbackEvent(FeedbackTypes.PROPOSAL)
