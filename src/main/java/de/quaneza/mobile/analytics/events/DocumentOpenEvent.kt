package de.quaneza.mobile.analytics.events

import android.os.Bundle
import de.quaneza.mobile.support.BundleBuilder

/**
 * The user opens a document
 * @param category document category
 */
class DocumentOpenEvent internal constructor(
        val category: String
) : AnalyticsEvent("document_open") {

    /**
     * The category goes out under the "category" key exactly as the caller passed it.
     */
    override fun toBundle(): Bundle? {
        return BundleBuilder()
                .putString("category", category)
                .getBundle()
    }
}
