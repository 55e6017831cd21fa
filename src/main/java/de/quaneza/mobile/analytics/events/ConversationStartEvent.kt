/*
 * Event conversation_start with no content type, so its Bundle is null.
 */
package de.quaneza.mobile.analytics.events

class ConversationStartEvent : AnalyticsEvent("conversation_start")
