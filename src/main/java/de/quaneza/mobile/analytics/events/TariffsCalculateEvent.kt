/*
 * Event tariffs_calculate with no content type, so its Bundle is null.
 */
package de.quaneza.mobile.analytics.events

class TariffsCalculateEvent : AnalyticsEvent("tariffs_calculate")
