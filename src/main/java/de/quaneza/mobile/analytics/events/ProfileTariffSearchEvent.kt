/*
 * Event profile_tariff_search without content type, so its Bundle is null.
 */
package de.quaneza.mobile.analytics.events

class ProfileTariffSearchEvent : AnalyticsEvent("profile_tariff_search")
