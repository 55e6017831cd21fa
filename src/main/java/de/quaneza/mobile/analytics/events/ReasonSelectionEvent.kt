/*
 * Passes reason and the reason id on to BookingSelectEvent.
 */
package de.quaneza.mobile.analytics.events

class ReasonSelectionEvent(reasonId: String) : BookingSelectEvent("reason", reasonId)
