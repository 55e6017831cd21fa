/*
 * Binds one benefit category row: its title, a nested list of its benefits and an expand icon. The
 * caller decides whether the row is expanded and handles clicks on the public moreButton. bind
 * only reflects that state.
 */
package de.quaneza.mobile.main.profile

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import de.quaneza.mobile.data.tariff.BenefitCategory

class BenefitCategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val title: TextView = view.findViewById(R.id.benefitCategoryTitle)
    private val benefitsRecyclerView: RecyclerView = view.findViewById(R.id.benefitsItemRecyclerView)
    val moreButton: ImageView = view.findViewById(R.id.moreButton)

    /**
     * A new BenefitsAdapter is set on every bind, even when the nested list is collapsed and
     * hidden.
     */
    fun bind(item: BenefitCategory, expanded: Boolean) {
        title.text = item.name
        benefitsRecyclerView.visibility = if (expanded) View.VISIBLE else View.GONE

        val adapter = BenefitsAdapter(item.data)
        benefitsRecyclerView.adapter = adapter

        // An expanded row shows the show-less icon, and a collapsed row shows the show-more icon.
        val moreDrawable = if (expanded) R.drawable.avd_show_less else R.drawable.avd_show_more
        moreButton.setImageResource(moreDrawable)
    }
}
