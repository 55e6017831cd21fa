/*
 * Event conversation_reopen_prompt_confirm without content type, giving a null Bundle.
 */
package de.quaneza.mobile.analytics.events

class ConversationReopenPromptConfirmEvent :
  AnalyticsEvent("conversation_reopen_prompt_confirm")
