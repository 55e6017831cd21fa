/*
 * Runs the FAQ search screen on top of SearchController, which supplies the view model and the
 * results list. onCreateView builds a FaqCategoryAdapter whose highlighter uses the theme's link
 * color, and it does this before the superclass creates the view. createResultsAdapter hands that
 * adapter over, and showResults pushes each new result list into it. onViewCreated then adds inset
 * dividers between the result cards.
 */
package de.quaneza.mobile.main.profile.faq

import android.content.Context
import android.graphics.drawable.InsetDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import de.quaneza.mobile.R
import de.quaneza.mobile.data.profile.faq.FaqGateway
import de.quaneza.mobile.data.profile.faq.FaqSearchUseCase.FaqSearchResult
import de.quaneza.mobile.di.ServiceLocator3
import de.quaneza.mobile.main.profile.SearchController
import de.quaneza.mobile.search.SearchViewModel
import de.quaneza.mobile.support.SearchHighlighter
import de.quaneza.mobile.deeplinks.util.getThemeColor
import de.quaneza.mobile.deeplinks.util.viewModelFor

class FaqFragment(
    args: Bundle? = null
) : SearchController<FaqGateway.FaqItem, FaqSearchResult>(args) {

    override val trackingName: String = "faq_search"
    override val viewModel: SearchViewModel<FaqGateway.FaqItem, FaqSearchResult> by viewModelFor {
        ServiceLocator3.faqViewModelFactory(this)
    }

    /**
     * Assigned in onCreateView. createResultsAdapter and showResults both read it, so calling
     * either one earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var adapter: FaqCategoryAdapter

    override fun createResultsAdapter(): FaqCategoryAdapter {
        return adapter
    }

    override fun showResults(items: List<FaqSearchResult>) {
        adapter.items = items
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val context = container.context
        val textColor = context.getThemeColor(android.R.attr.textColorLink)
        val highlighter = SearchHighlighter(textColor)
        adapter = FaqCategoryAdapter(highlighter)
        // The adapter is assigned before super.onCreateView runs, so it already exists if the
        // superclass asks for it while building the view.
        return super.onCreateView(inflater, container, savedViewState)
    }

    override fun onViewCreated(view: View, context: Context) {
        super.onViewCreated(view, context)

        val divider = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)

        // If resources is null, the inset falls back to 0 and the divider spans the full width.
        val benefitsPadding = resources?.getDimensionPixelSize(R.dimen.benefits_padding) ?: 0
        val drawable = ContextCompat.getDrawable(context, R.drawable.ic_list_divider)
        // The divider drawable is inset by benefits_padding on the left and right sides only.
        divider.setDrawable(InsetDrawable(drawable, benefitsPadding, 0, benefitsPadding, 0))

        resultsRecyclerView.addItemDecoration(divider)
    }
}
