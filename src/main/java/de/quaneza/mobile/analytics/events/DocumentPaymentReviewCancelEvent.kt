package de.quaneza.mobile.analytics.events

/**
 * The user cancels the payment review
 */
class DocumentPaymentReviewCancelEvent internal constructor() : AnalyticsEvent("document_payment_review_cancel")
