/*
 * Event call_quaneza with no content type, so its Bundle is null.
 */
package de.quaneza.mobile.analytics.events

class CallQuanezaEvent : AnalyticsEvent("call_quaneza")
