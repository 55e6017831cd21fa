package de.quaneza.mobile.analytics.events

/**
 * Video consultation store event
 */
class VideoConsultationStoreEvent(

) : AnalyticsEvent("video_consultation_store")
