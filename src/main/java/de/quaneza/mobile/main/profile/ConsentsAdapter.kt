/*
 * Shows consent rows in a RecyclerView and forwards taps to a ConsentSelectionListener. The
 * constructor's list is copied into consents, which setConsents later refills, and each bound row
 * reads its icon, title and label from it.
 */
package de.quaneza.mobile.main.profile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R

/**
 * Lists the consents; a tap reports the row's icon resource id, which identifies the consent.
 */
class ConsentsAdapter(
    items: List<ConsentItem>,
    private val listener: ConsentSelectionListener
) : RecyclerView.Adapter<ConsentsAdapter.ConsentViewHolder>() {

    /**
     * Rows sharing an icon report the same id, so the listener can't tell them apart.
     */
    interface ConsentSelectionListener {
        fun onConsentSelected(iconId: Int)
    }

    private val consents = ArrayList(items)

    fun setConsents(items: List<ConsentItem>) {
        consents.clear()
        consents.addAll(items)
        // Every row is rebound, since no per-row change is worked out.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConsentViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.profile_consent_item, parent, false)
        return ConsentViewHolder(view)
    }

    /**
     * position is a valid index because getItemCount returns consents.size.
     */
    override fun onBindViewHolder(holder: ConsentViewHolder, position: Int) = holder.bind(consents[position])

    override fun getItemCount(): Int = consents.size

    inner class ConsentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val iconView: ImageView = view.findViewById(R.id.consentIcon)
        private val titleView: TextView = view.findViewById(R.id.consentTitle)
        private val labelView: TextView = view.findViewById(R.id.consentLabel)

        fun bind(item: ConsentItem) {
            iconView.setImageResource(item.icon)
            titleView.setText(item.title)
            labelView.setText(item.label)
            // Set again on each bind, so a recycled row reports the item it now shows.
            itemView.setOnClickListener { listener.onConsentSelected(item.icon) }
        }
    }
}
