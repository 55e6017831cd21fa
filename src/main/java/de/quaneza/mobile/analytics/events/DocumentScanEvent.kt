/*
 * Analytics event named document_scan that adds no parameters of its own.
 */
package de.quaneza.mobile.analytics.events

class DocumentScanEvent : AnalyticsEvent("document_scan")
