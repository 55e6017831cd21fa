/*
 * Event booking_finish with no content type, so its Bundle is null.
 */
package de.quaneza.mobile.analytics.events

class BookingFinishEvent : AnalyticsEvent("booking_finish")
