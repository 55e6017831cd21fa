/*
 * document_attached event that sends only the document category, under the shared category key.
 */
package de.quaneza.mobile.analytics.events

import android.os.Bundle
import de.quaneza.mobile.support.BundleBuilder

class DocumentAttachedEvent(val category: String) : AnalyticsEvent("document_attached") {

    override fun toBundle(): Bundle? = BundleBuilder().putString(CATEGORY_KEY, category).bundle
}
