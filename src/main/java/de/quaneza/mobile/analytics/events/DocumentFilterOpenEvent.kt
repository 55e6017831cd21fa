/*
 * document_filter_open event that sends only the source string, in a newly built bundle.
 */
package de.quaneza.mobile.analytics.events

import android.os.Bundle
import de.quaneza.mobile.support.BundleBuilder

class DocumentFilterOpenEvent(@SourceTag val source: String) :
    AnalyticsEvent("document_filter_open") {

    /**
     * Marker for the source parameter, kept at runtime; it declares no members.
     */
    @Retention(AnnotationRetention.RUNTIME)
    annotation class SourceTag

    override fun toBundle(): Bundle? {
        return BundleBuilder()
            .putString("source", source).bundle
    }
}
