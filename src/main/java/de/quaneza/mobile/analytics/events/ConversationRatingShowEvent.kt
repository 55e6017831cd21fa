/*
 * Event conversation_rating_show without content type, so its Bundle is null.
 */
package de.quaneza.mobile.analytics.events

class ConversationRatingShowEvent : AnalyticsEvent("conversation_rating_show")
