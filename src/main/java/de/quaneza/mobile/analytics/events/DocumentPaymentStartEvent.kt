/*
 * Event document_payment_start with no content type, so its Bundle is null.
 */
package de.quaneza.mobile.analytics.events

class DocumentPaymentStartEvent : AnalyticsEvent("document_payment_start")
