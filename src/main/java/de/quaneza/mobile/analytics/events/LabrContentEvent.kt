/*
 * ContentEvent with the fixed value labr and nothing else added.
 */
package de.quaneza.mobile.analytics.events

class LabrContentEvent : ContentEvent("labr")
