/*
 * Analytics event named document_pick that adds no parameters of its own.
 */
package de.quaneza.mobile.analytics.events

class DocumentPickEvent : AnalyticsEvent("document_pick")
