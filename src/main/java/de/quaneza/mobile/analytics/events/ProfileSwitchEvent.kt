/*
 * Event profile_switch with no content type, so its Bundle is null.
 */
package de.quaneza.mobile.analytics.events

class ProfileSwitchEvent : AnalyticsEvent("profile_switch")
