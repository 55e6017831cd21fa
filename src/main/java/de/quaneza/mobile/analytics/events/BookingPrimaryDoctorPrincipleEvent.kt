/*
 * Reports a yes or no answer for booking_primary_doctor_principle, building its own bundle without
 * the base one.
 */
package de.quaneza.mobile.analytics.events

import android.os.Bundle
import de.quaneza.mobile.support.BundleBuilder

class BookingPrimaryDoctorPrincipleEvent(isYes: Boolean) :
    AnalyticsEvent("booking_primary_doctor_principle") {

    private val answer: Boolean = isYes

    /**
     * The boolean goes out as the string yes or no, not as a boolean value.
     */
    override fun toBundle(): Bundle? = BundleBuilder()
        .putString("result", if (answer) "yes" else "no")
        .bundle
}
