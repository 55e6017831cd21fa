/*
 * Event conversation_reopen_prompt without content type, so its Bundle is null.
 */
package de.quaneza.mobile.analytics.events

class ConversationReopenPromptEvent : AnalyticsEvent("conversation_reopen_prompt")
