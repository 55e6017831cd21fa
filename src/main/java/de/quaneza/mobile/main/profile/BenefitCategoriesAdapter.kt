/*
 * Lists benefit search results in two levels. Each outer row shows one category title and a nested
 * RecyclerView whose own adapter lists that category's item results. Assigning categories replaces
 * the whole list and triggers a full refresh. Inside a nested row, every search match is handed to
 * the shared SearchHighlighter, which marks spans in both the title and the coverage text.
 */
package de.quaneza.mobile.main.profile

import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import de.quaneza.mobile.data.profile.benefits.BenefitSearch
import de.quaneza.mobile.deeplinks.util.hide
import de.quaneza.mobile.deeplinks.util.show
import de.quaneza.mobile.support.SearchHighlighter

class BenefitCategoriesAdapter
(
    private val formatter: SearchHighlighter
) : RecyclerView.Adapter<BenefitCategoriesAdapter.CategoryViewHolder>() {

    var categories: List<BenefitSearch.CategoryResult> = emptyList()
        set(value) {
            // There is no diffing: every assignment, even of an equal list, rebinds every visible
            // row.
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.profile_tariff_benefits_category_item,
            parent,
            false
        )
        return CategoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val category = categories[position]
        holder.bind(category)
    }

    override fun getItemCount(): Int {
        return categories.size
    }

    // Declared inner so that bind can pass the outer adapter's formatter to each nested adapter.
    inner class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val titleView: TextView = view.findViewById(R.id.benefitCategoryTitle)
        private val itemsRecyclerView: RecyclerView = view.findViewById(R.id.benefitsItemRecyclerView)
        val moreButton: ImageView = view.findViewById(R.id.moreButton)

        fun bind(item: BenefitSearch.CategoryResult) {
            titleView.setText(item.category.name)
            // Every bind shows the nested list and hides moreButton. A recycled row therefore
            // always ends in this state, whatever it showed before.
            itemsRecyclerView.show()

            // A new nested adapter is created on every bind, holding that category's results list.
            val benefitsAdapter = BenefitsAdapter(formatter, item.results)
            itemsRecyclerView.setAdapter(benefitsAdapter)
            moreButton.hide()
        }
    }

    // The items list is fixed at construction and has no setter. Changing what a nested list shows
    // means creating a new adapter, as CategoryViewHolder.bind does.
    class BenefitsAdapter(
        private val formatter: SearchHighlighter,
        private val items: List<BenefitSearch.ItemResult>
    ) : RecyclerView.Adapter<BenefitsAdapter.BenefitViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BenefitViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.profile_tariff_benefits_item,
                parent,
                false
            )
            return BenefitViewHolder(view)
        }

        override fun onBindViewHolder(holder: BenefitViewHolder, position: Int) {
            val item = items[position]
            holder.bind(item)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        inner class BenefitViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val titleView: TextView = view.findViewById(R.id.benefitItemTitle)
            private val coverageView: TextView = view.findViewById(R.id.benefitItemCoverage)

            fun bind(item: BenefitSearch.ItemResult) {
                // New SpannableStrings are built on every bind, so highlight spans from an item
                // this holder showed earlier never carry over.
                val titleTextSpannable = SpannableString(item.item.title)
                val coverageTextSpannable = SpannableString(item.item.coverage)

                // Each match carries separate start positions for the title and for the coverage
                // text, plus the term. Both strings are highlighted for every match, and when
                // matches is empty both texts stay plain.
                item.matches.forEach { matchSearch ->
                    formatter.highlightIndexes(
                        titleTextSpannable,
                        matchSearch.titleMatchesStart,
                        matchSearch.term
                    )
                    formatter.highlightIndexes(
                        coverageTextSpannable,
                        matchSearch.coverageMatchesStart,
                        matchSearch.term
                    )
                }

                titleView.setText(titleTextSpannable)
                coverageView.setText(coverageTextSpannable)
            }
        }

    }

}
