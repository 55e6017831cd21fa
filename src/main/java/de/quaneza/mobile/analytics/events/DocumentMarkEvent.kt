/*
 * document_mark event that sends the category, the paid state and the source in a newly built
 * bundle.
 */
package de.quaneza.mobile.analytics.events

import android.os.Bundle
import de.quaneza.mobile.support.BundleBuilder

class DocumentMarkEvent(val category: String, @PaidParam private val paid: String, @SourceParam private val source: String) : AnalyticsEvent("document_mark") {

    /**
     * Values offered for the paid and source arguments; the constructor accepts any string and
     * checks none of them.
     */
    companion object {
        const val PAID = "paid"
        const val UNPAID = "unpaid"
        const val DETAIL = "detail"
        const val CELL_ACTION = "cellAction"
    }

    @Retention(AnnotationRetention.RUNTIME)
    annotation class PaidParam

    @Retention(AnnotationRetention.RUNTIME)
    annotation class SourceParam

    /**
     * Source is sent under extra, not source, and the paid state under result.
     */
    override fun toBundle(): Bundle? {
        return BundleBuilder()
            .putString(CATEGORY_KEY, category)
            .putString("extra", source)
            .putString("result", paid).bundle
    }
}
