/*
 * document_filter event that reports which filter categories are selected, as one comma-joined
 * string of their ids under filter.
 */
package de.quaneza.mobile.analytics.events

import android.os.Bundle
import de.quaneza.mobile.data.documents.filter.FilterDocumentPresenter.FilterCategoryModel
import de.quaneza.mobile.support.BundleBuilder

class DocumentFilterEvent(private val categoryList: List<FilterCategoryModel>) :
    AnalyticsEvent("document_filter") {

    override fun toBundle(): Bundle? {
        // With no categories at all, the base bundle is sent and no filter key is added.
        if (categoryList.isEmpty()) return super.toBundle()

        // For ids a, b and c with a and c selected, filter is a,c; if none is selected the joined
        // value is empty.
        val selected = categoryList.filter { it.isSelected }
            .joinToString(",") { it.id }
        return BundleBuilder()
            .putString("filter", selected).bundle
    }
}
