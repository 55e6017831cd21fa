/*
 * String constants naming the list, chat attachment and detail view types.
 */
package de.quaneza.mobile.analytics.events

object ViewTypes {
  const val LIST = "list"
  const val CHAT_ATTACHMENT = "chat_attachment"
  const val DETAIL = "detail"
}
