package de.quaneza.mobile.analytics.events

/**
 * Feedback opened for a category (e.g. "labr", "error"): the "feedback" id with that value as content type.
 */
open class CategoryEvent(value: String) : FeedbackEvent(value)
