/*
 * Event profile_tariff_benefits without content type, so its Bundle is null.
 */
package de.quaneza.mobile.analytics.events

class ProfileTariffBenefitsEvent : AnalyticsEvent("profile_tariff_benefits")
