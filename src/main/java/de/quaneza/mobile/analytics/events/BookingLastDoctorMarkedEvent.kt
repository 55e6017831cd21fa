/*
 * Sends the favourite flag given at construction as the boolean result of
 * booking_last_doctor_marked, in a newly built bundle.
 */
package de.quaneza.mobile.analytics.events

import android.os.Bundle
import de.quaneza.mobile.support.BundleBuilder

class BookingLastDoctorMarkedEvent(private val favourite: Boolean) :
    AnalyticsEvent("booking_last_doctor_marked") {

    override fun toBundle(): Bundle? = BundleBuilder().putBoolean("result", favourite).bundle
}
