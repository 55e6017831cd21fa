package de.quaneza.mobile.analytics.events

/**
 * The user returns from the bank app back to the app
 */
class DocumentPaymentReturnEvent : AnalyticsEvent("document_payment_return_to_app")
