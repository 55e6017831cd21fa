/*
 * Benefit search screen built on SearchController: a view model from ServiceLocator3 supplies
 * results grouped as BenefitSearch.CategoryResult, and showResults passes each new result list to
 * a BenefitCategoriesAdapter. The adapter is lateinit and is only created in onCreateView, so
 * createResultsAdapter and showResults throw UninitializedPropertyAccessException if they run
 * before the view exists.
 */
package de.quaneza.mobile.main.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import de.quaneza.mobile.data.profile.benefits.BenefitSearch
import de.quaneza.mobile.data.tariff.BenefitCategory
import de.quaneza.mobile.di.ServiceLocator3
import de.quaneza.mobile.search.SearchViewModel
import de.quaneza.mobile.support.SearchHighlighter
import de.quaneza.mobile.deeplinks.util.getThemeColor
import de.quaneza.mobile.deeplinks.util.viewModelFor

class BenefitsSearchController(args: Bundle? = null) :
    SearchController<BenefitCategory, BenefitSearch.CategoryResult>(args) {
    override val trackingName: String = "tariff_benefits_search"
    override val viewModel: SearchViewModel<BenefitCategory, BenefitSearch.CategoryResult> by viewModelFor {
        ServiceLocator3.searchViewModelFactory(this)
    }

    override fun showResults(items: List<BenefitSearch.CategoryResult>) {
        adapter.categories = items
    }

    override fun createResultsAdapter(): BenefitCategoriesAdapter {
        return adapter
    }

    private lateinit var adapter: BenefitCategoriesAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        // Matched search text is highlighted in the theme's link text color, resolved from the
        // container's context.
        val highlightColor = container.context.getThemeColor(android.R.attr.textColorLink)
        val searchHighlighter = SearchHighlighter(highlightColor)

        // Assigned before super.onCreateView, so the adapter already exists if the base class asks
        // createResultsAdapter for it while building the view.
        adapter = BenefitCategoriesAdapter(searchHighlighter)
        return super.onCreateView(inflater, container, savedViewState)
    }
}
