/*
 * Analytics event named freemium_start that adds no parameters of its own.
 */
package de.quaneza.mobile.analytics.events

class FreemiumStartEvent : AnalyticsEvent("freemium_start")
