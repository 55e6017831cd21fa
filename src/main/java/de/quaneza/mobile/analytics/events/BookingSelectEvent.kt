/*
 * Base for booking_select events: each subclass fixes a content type and a result string that is
 * added onto the base bundle.
 */
package de.quaneza.mobile.analytics.events

import android.os.Bundle

abstract class BookingSelectEvent(contentType: String, private val result: String) :
    AnalyticsEvent("booking_select", contentType) {

    /**
     * If the base bundle is null, result is dropped and null is returned.
     */
    override fun toBundle(): Bundle? = super.toBundle()?.apply {
        putString("result", result)
    }
}
