/*
 * Analytics event named booking_popup_close that adds no parameters of its own.
 */
package de.quaneza.mobile.analytics.events

class BookingPopupCloseEvent : AnalyticsEvent("booking_popup_close")
