/*
 * Shows regulated fees grouped under section headers, with each row showing a fee's cypher and its
 * description. The constructor's items are handed to the SectionedAdapter base once, in init. The
 * overrides give the base a stable id and a section key per item, the header layout and the row
 * view holders, and bindItem fills a row through its holder.
 */
package de.quaneza.mobile.healthcheckups

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import de.quaneza.mobile.data.healthcheckups.HealthCheckupFeesViewModel.RegulatedFee as RegulatedFeeItem
import de.quaneza.mobile.support.SectionedAdapter

class RegulatedFeesAdapter(items: List<RegulatedFeeItem>) : SectionedAdapter<RegulatedFeeItem,
        RegulatedFeesAdapter.RegulatedFeeViewHolder>() {

    /**
     * The id is derived from hashCode, so any two items with equal hash codes share an id.
     */
    override fun getItemStableId(item: RegulatedFeeItem): Long = item.hashCode().toLong()
    /**
     * Fees are grouped by their title, and a null title is passed on as a null key.
     */
    override fun getSectionKey(item: RegulatedFeeItem): String? = item.title

    init {
        setItems(items)
    }

    override fun bindItem(holder: RegulatedFeeViewHolder, item: RegulatedFeeItem) {
        holder.bind(item)
    }

    override fun createItemViewHolder(parent: ViewGroup, i: Int): RegulatedFeeViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.health_checkups_regulated_fees_item,
                parent,
                false)
        return RegulatedFeeViewHolder(view)
    }

    override fun getHeaderLayoutRes(): Int =
        R.layout.list_header

    inner class RegulatedFeeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val feeText: TextView = view.findViewById(R.id.tvFee)
        private val feeDescriptionText: TextView = view.findViewById(R.id.tvFeeDesc)

        fun bind(item: RegulatedFeeItem) {
            feeText.text = item.cypher
            feeDescriptionText.text = item.desc
        }
    }
}
