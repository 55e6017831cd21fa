/*
 * Lists benefit categories that each expand and collapse on tap. Expansion is stored per position
 * in mExpandedStates, which the categories setter sizes and onBindViewHolder reads; a click flips
 * that entry and rebinds the row.
 */
package de.quaneza.mobile.main.profile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import de.quaneza.mobile.data.tariff.BenefitCategory
import de.quaneza.mobile.animation.setImageResourceAnimated

class BenefitCategoryAdapter : RecyclerView.Adapter<BenefitCategoryViewHolder>() {
    private var mCategories: List<BenefitCategory> = emptyList()
    // Holds the position of an expanded category, -1 for a collapsed one
    private var mExpandedStates: Array<Int> = arrayOf()

    var categories: List<BenefitCategory>
        get() = mCategories
        set(value) {
            mCategories = value
            // The array is rebuilt only when the count changes, so a new list of the same size
            // keeps the old expansion. A single category starts expanded because 0 equals its
            // position; three categories give [-1, -1, -1].
            if (value.size != mExpandedStates.size) {
                mExpandedStates = if (mCategories.size == 1) {
                    Array(mCategories.size) { 0 }
                }
                else {
                    Array(mCategories.size) {-1 }
                }
            }
            notifyDataSetChanged()
        }

    override fun getItemCount(): Int = mCategories.size

    override fun onBindViewHolder(holder: BenefitCategoryViewHolder, i: Int) {
        val category = mCategories[i]
        val isExpanded = i == mExpandedStates[i]
        holder.bind(category, isExpanded)

        // The listener captures isExpanded from this bind; notifyItemChanged in onToggleClicked
        // rebinds the row, so the next click sees the new state.
        holder.itemView.setOnClickListener { view -> onToggleClicked(i, isExpanded, holder, view) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): BenefitCategoryViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.profile_tariff_benefits_category_item, parent, false)

        return BenefitCategoryViewHolder(itemView)
    }

    private fun onToggleClicked(i: Int, isExpanded: Boolean,
                                holder: BenefitCategoryViewHolder, view: View) {
        // Example: tapping position 1 of [-1, -1, -1] gives [-1, 1, -1], and tapping it again sets
        // it back to -1.
        mExpandedStates[i] = if (isExpanded) -1 else i

        holder.moreButton.setImageResourceAnimated(
                R.drawable.avd_show_less, R.drawable.avd_show_more, isExpanded)
        notifyItemChanged(i)
    }
}
