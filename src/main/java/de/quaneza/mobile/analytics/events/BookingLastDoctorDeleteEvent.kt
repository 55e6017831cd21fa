/*
 * Event booking_last_doctor_delete without content type, so its Bundle is null.
 */
package de.quaneza.mobile.analytics.events

class BookingLastDoctorDeleteEvent : AnalyticsEvent("booking_last_doctor_delete")
