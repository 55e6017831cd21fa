/*
 * Analytics event named freemium_banner_login that adds no parameters of its own.
 */
package de.quaneza.mobile.analytics.events

class FreemiumBannerLoginEvent : AnalyticsEvent("freemium_banner_login")
