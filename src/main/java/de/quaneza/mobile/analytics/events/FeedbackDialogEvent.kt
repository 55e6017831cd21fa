/*
 * Event feedback_dialog tagged with the content type the caller passes.
 */
package de.quaneza.mobile.analytics.events

class FeedbackDialogEvent(contentType: String) : AnalyticsEvent("feedback_dialog", contentType)
