package de.quaneza.mobile.analytics.events

/**
 * Feedback sent for a content type (e.g. "labr", "error", a feedback category): the "feedback_send" id with that
 * content type.
 */
open class ContentEvent(contentType: String) : FeedbackSendEvent(contentType)
