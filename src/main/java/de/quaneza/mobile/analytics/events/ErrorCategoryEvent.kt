/*
 * CategoryEvent with the fixed value error and nothing else added.
 */
package de.quaneza.mobile.analytics.events

class ErrorCategoryEvent : CategoryEvent("error")
