/*
 * Event start_video_consultation without content type, so its Bundle is null.
 */
package de.quaneza.mobile.analytics.events

class StartVideoConsultationEvent : AnalyticsEvent("start_video_consultation")
