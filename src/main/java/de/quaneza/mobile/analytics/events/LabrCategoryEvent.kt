/*
 * CategoryEvent with the fixed value labr and nothing else added.
 */
package de.quaneza.mobile.analytics.events

class LabrCategoryEvent : CategoryEvent("labr")
