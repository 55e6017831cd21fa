/*
 * Supplies the current Calendar so the expiry logic can use an injected clock.
 */
package de.quaneza.mobile.data.auth

import java.util.Calendar

interface CalendarProvider {

    fun getCalendar(): Calendar

}
