package de.quaneza.mobile.analytics.events

/**
 * Open personal data view in profile
 */
class ProfilePersonalDataEvent internal constructor() : AnalyticsEvent("profile_personal_data")
