/*
 * partner_cta_open event that sends only the given item id under item_id, in a newly built bundle.
 */
package de.quaneza.mobile.analytics.events

import android.os.Bundle
import de.quaneza.mobile.support.BundleBuilder

class PartnerCtaOpenEvent(private val itemId: String) : AnalyticsEvent("partner_cta_open") {

    override fun toBundle(): Bundle? = BundleBuilder().putString("item_id", itemId).bundle
}
