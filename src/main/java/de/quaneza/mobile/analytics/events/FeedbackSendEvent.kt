/*
 * Base for feedback_send events; each subclass fixes the content type it sends.
 */
package de.quaneza.mobile.analytics.events

abstract class FeedbackSendEvent(contentType: String) : AnalyticsEvent("feedback_send", contentType)
