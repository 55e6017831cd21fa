/*
 * Event open_archive with no content type, so its Bundle is null.
 */
package de.quaneza.mobile.analytics.events

class OpenArchiveEvent : AnalyticsEvent("open_archive")
