/*
 * Shows a fixed list of benefit items in a RecyclerView; every row is inflated from the same
 * layout and filled by BenefitItemViewHolder.bind with the item at its position.
 */
package de.quaneza.mobile.main.profile

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import de.quaneza.mobile.data.tariff.BenefitItem

internal class BenefitsAdapter(items: List<BenefitItem>) : RecyclerView.Adapter<BenefitItemViewHolder>() {
    private val benefits = items

    override fun onBindViewHolder(holder: BenefitItemViewHolder, position: Int) =
        holder.bind(benefits[position])

    /**
     * The view type is ignored, and false for attachToRoot leaves adding the row to the parent up
     * to the RecyclerView.
     */
    override fun onCreateViewHolder(parent: ViewGroup, popularity: Int): BenefitItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.profile_tariff_benefits_item, parent, false)
        return BenefitItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return benefits.size
    }
}
