/*
 * Event faq_action_click whose content type is the clicked action.
 */
package de.quaneza.mobile.analytics.events

class FaqActionClickEvent(action: String) : AnalyticsEvent("faq_action_click", action)
