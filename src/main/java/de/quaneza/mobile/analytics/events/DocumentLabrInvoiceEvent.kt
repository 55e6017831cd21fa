/*
 * Analytics event named document_labr_invoice with no parameters of its own.
 */
package de.quaneza.mobile.analytics.events

class DocumentLabrInvoiceEvent : AnalyticsEvent("document_labr_invoice")
