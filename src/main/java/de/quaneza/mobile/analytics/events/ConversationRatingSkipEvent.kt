/*
 * Event conversation_rating_skip without content type, so its Bundle is null.
 */
package de.quaneza.mobile.analytics.events

class ConversationRatingSkipEvent : AnalyticsEvent("conversation_rating_skip")
