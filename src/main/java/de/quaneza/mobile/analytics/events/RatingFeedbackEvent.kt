/*
 * A feedback event with content type rating and no other values.
 */
package de.quaneza.mobile.analytics.events

class RatingFeedbackEvent : FeedbackEvent(FeedbackTypes.RATING)
