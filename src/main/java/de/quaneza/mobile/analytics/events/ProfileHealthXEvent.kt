package de.quaneza.mobile.analytics.events

/**
 * Open HealthX out of the profile
 */
class ProfileHealthXEvent internal constructor() : AnalyticsEvent("profile_health_x")
