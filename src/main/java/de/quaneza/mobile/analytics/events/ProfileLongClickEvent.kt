package de.quaneza.mobile.analytics.events

/**
 * Profile long click event
 */
class ProfileLongClickEvent(

) : AnalyticsEvent("profile_long_click")
