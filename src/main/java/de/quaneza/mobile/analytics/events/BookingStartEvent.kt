/*
 * Analytics event named booking_start that adds no parameters of its own.
 */
package de.quaneza.mobile.analytics.events

class BookingStartEvent : AnalyticsEvent("booking_start")
