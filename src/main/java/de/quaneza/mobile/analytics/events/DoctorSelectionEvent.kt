/*
 * Passes doctor and the selection id on to BookingSelectEvent.
 */
package de.quaneza.mobile.analytics.events

class DoctorSelectionEvent(docSelectionId: String) : BookingSelectEvent("doctor", docSelectionId)
