package de.quaneza.mobile.analytics.events

/**
 * Open premium in profile
 */
class ProfilePremiumEvent internal constructor() : AnalyticsEvent("profile_premium")
