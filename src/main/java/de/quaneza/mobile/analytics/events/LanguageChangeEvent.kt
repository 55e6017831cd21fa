/*
 * language_change event that passes the language code where other events pass a content type.
 */
package de.quaneza.mobile.analytics.events

class LanguageChangeEvent(langCode: String) : AnalyticsEvent("language_change", langCode)
