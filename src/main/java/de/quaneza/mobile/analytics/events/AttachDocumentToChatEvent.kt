/*
 * Analytics event named attach_document_to_chat that adds no parameters of its own.
 */
package de.quaneza.mobile.analytics.events

class AttachDocumentToChatEvent : AnalyticsEvent("attach_document_to_chat")
