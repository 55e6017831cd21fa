package de.quaneza.mobile.analytics.events

/**
 * The user has selected the regulated fees of a checkup
 */
class CheckupRegulatedFeesSelectedEvent internal constructor(
   id: String
) : CheckupEvent("checkup_regulated_fees_selected", id)
