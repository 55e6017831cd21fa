package de.quaneza.mobile.analytics.events

/**
 * The user wants to make an appointment for a checkup
 */
class CheckupMakeAppointmentEvent internal constructor(
   id: String
) : CheckupEvent("checkup_make_appointment", id)
