package de.quaneza.mobile.analytics.events

/**
 * The user has selected a checkup
 */
class CheckupSelectedEvent internal constructor(
   id: String
) : CheckupEvent("checkup_selected", id)
