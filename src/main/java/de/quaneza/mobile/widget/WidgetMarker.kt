package de.quaneza.mobile.widget

/**
 * Marker interface for widget classes.
 */
interface WidgetMarker
