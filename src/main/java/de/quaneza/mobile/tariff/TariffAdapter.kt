/*
 * Shows tariffs grouped into sections by their type, with a header layout per section and one row
 * per tariff holding name, summary and icon. The sectioned base class calls these overridden
 * hooks, and tapping a row hands that tariff to the callback passed in.
 */
package de.quaneza.mobile.tariff

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import de.quaneza.mobile.data.tariff.TariffClass
import de.quaneza.mobile.support.ImageLoader
import de.quaneza.mobile.support.SectionedAdapter
import de.quaneza.mobile.support.ValueCallback

class TariffAdapter(private val itemClickListener: ValueCallback<TariffClass>) : SectionedAdapter<TariffClass, TariffAdapter.ViewHolder>() {

    override fun getItemStableId(element: TariffClass?): Long {
        // The hash code widened to Long, with 0 for null, so tariffs that are equal share an id.
        return (element?.hashCode() ?: 0).toLong()
    }

    override protected fun getHeaderLayoutRes(): Int {
        return R.layout.list_header_tariff
    }

    override fun getSectionKey(element: TariffClass?): String {
        // The non-null assertion makes a null element throw here.
        return element!!.type
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tariffs_item, parent, false))
    }

    override fun bindItem(holder: ViewHolder, element: TariffClass) {
        holder.bind(element)
        // Set on each bind so a recycled row reports the tariff currently bound to it.
        holder.itemView.setOnClickListener({ itemClickListener.accept(element) })
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val titleView = itemView.findViewById<TextView>(R.id.tariffTitle)
        private val summaryView = itemView.findViewById<TextView>(R.id.tariffSummary)
        private val iconView = itemView.findViewById<ImageView>(R.id.tariffIcon)

        fun bind(tariff: TariffClass) {
            summaryView.text = tariff.summary
            titleView.text = tariff.name
            ImageLoader.loadImage(iconView, tariff.icon)
        }
    }
}
