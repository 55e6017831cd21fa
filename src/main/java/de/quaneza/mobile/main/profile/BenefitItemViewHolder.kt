/*
 * Shows one BenefitItem in a list row: the title and coverage text views are looked up once when
 * the holder is built, and bind copies the item's two strings into them.
 */
package de.quaneza.mobile.main.profile

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import de.quaneza.mobile.data.tariff.BenefitItem

class BenefitItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val titleView: TextView = view.findViewById(R.id.benefitItemTitle)
    private val coverageView: TextView = view.findViewById(R.id.benefitItemCoverage)

    fun bind(item: BenefitItem) {
        titleView.text = item.title
        coverageView.text = item.coverage
    }
}
