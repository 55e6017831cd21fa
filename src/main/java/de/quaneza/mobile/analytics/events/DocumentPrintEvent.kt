package de.quaneza.mobile.analytics.events

/**
 * The user has printed a document
 */
internal class DocumentPrintEvent : AnalyticsEvent("document_print")
