/*
 * booking_select event with the fixed content type doctor and result saved.
 */
package de.quaneza.mobile.analytics.events

class DoctorSavedEvent : BookingSelectEvent("doctor", "saved")
