/*
 * Analytics event named login that adds no parameters of its own.
 */
package de.quaneza.mobile.analytics.events

class LoginEvent : AnalyticsEvent("login")
