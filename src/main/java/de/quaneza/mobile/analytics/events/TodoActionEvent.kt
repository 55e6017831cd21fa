package de.quaneza.mobile.analytics.events

/**
 * The action string becomes the base event's second argument.
 */
class TodoActionEvent(action: String) : AnalyticsEvent("todo_action", action)
