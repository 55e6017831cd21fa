/*
 * Event referral_link with no content type, so its Bundle is null.
 */
package de.quaneza.mobile.analytics.events

class ReferralLinkEvent : AnalyticsEvent("referral_link")
