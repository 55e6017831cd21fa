/*
 * Base for feedback events; subclasses fix the content type, such as proposal or rating.
 */
package de.quaneza.mobile.analytics.events

abstract class FeedbackEvent(contentType: String) : AnalyticsEvent("feedback", contentType)
