/*
 * Base for checkup analytics events: subclasses pass an event name and a checkup id, and the id
 * becomes the bundle's only "checkup_id" parameter.
 */
package de.quaneza.mobile.analytics.events

import android.os.Bundle
import de.quaneza.mobile.support.BundleBuilder

abstract class CheckupEvent internal constructor(eventName: String, private val checkupId: String) : AnalyticsEvent(eventName) {

    override fun toBundle(): Bundle? {
        return BundleBuilder()
                .putString("checkup_id", checkupId)
                .getBundle()
    }
}
