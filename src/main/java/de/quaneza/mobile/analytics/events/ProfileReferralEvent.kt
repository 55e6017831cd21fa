package de.quaneza.mobile.analytics.events

/**
 * Open referral out of the profile
 */
class ProfileReferralEvent internal constructor() : AnalyticsEvent("profile_referral")
