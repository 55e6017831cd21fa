/*
 * document_export event that sends the document category and the place the export started, under
 * category and source, in a newly built bundle.
 */
package de.quaneza.mobile.analytics.events

import android.os.Bundle
import de.quaneza.mobile.support.BundleBuilder

class DocumentExportEvent(val category: String, @SourceAnnotation val source: String) :
    AnalyticsEvent("document_export") {

    /**
     * Marker for the source parameter, kept at runtime; it declares no members.
     */
    @Retention(AnnotationRetention.RUNTIME)
    annotation class SourceAnnotation

    override fun toBundle(): Bundle? {
        return BundleBuilder()
            .putString(CATEGORY_KEY, category)
            .putString("source", source)
            .bundle
    }
}
