/*
 * Passes doctor_type and the specialty id to BookingSelectEvent.
 */
package de.quaneza.mobile.analytics.events

class DoctorSpecialtyEvent(specialtyId: String) : BookingSelectEvent("doctor_type", specialtyId)
