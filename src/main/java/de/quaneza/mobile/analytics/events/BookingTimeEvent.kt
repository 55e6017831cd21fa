/*
 * booking_time event that carries a content type and adds the count of selected dates as the
 * integer result.
 */
package de.quaneza.mobile.analytics.events

import android.os.Bundle

class BookingTimeEvent(contentType: String, private val numberSelectedDates: Int) :
    AnalyticsEvent("booking_time", contentType) {

    override fun toBundle(): Bundle? = super.toBundle()?.apply {
        putInt("result", numberSelectedDates)
    }
}
