/*
 * Event booking_free_text with no content type, so its Bundle is null.
 */
package de.quaneza.mobile.analytics.events

class BookingFreeTextEvent : AnalyticsEvent("booking_free_text")
