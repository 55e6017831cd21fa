/*
 * tariff_category_open event that sends only the tariff's categoryId under tariff_category_id, in
 * a bundle built from scratch.
 */
package de.quaneza.mobile.analytics.events

import android.os.Bundle
import de.quaneza.mobile.data.tariff.TariffClass
import de.quaneza.mobile.support.BundleBuilder

class TariffCategoryOpenEvent(val tariff: TariffClass) : AnalyticsEvent("tariff_category_open") {

    override fun toBundle(): Bundle? = BundleBuilder().putString("tariff_category_id", tariff.categoryId).bundle
}
