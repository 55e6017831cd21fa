/*
 * Shows address suggestions in a list, with the text that matches the current query highlighted,
 * and passes a tapped address to the listener. The adapter owns both the address list and the
 * query. The inner view holder reads both when it binds a row, so each row is drawn with the query
 * that came with its list. setItems compares the old and new lists first, then replaces the stored
 * list and query, then dispatches the row updates.
 */
package de.quaneza.mobile.main.profile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import de.quaneza.mobile.data.common.Address
import de.quaneza.mobile.support.SearchHighlighter
import de.quaneza.mobile.support.ValueCallback

class AddressSuggestionAdapter(
    val formatter: SearchHighlighter,
    private val listener: ValueCallback<Address>
) : RecyclerView.Adapter<AddressSuggestionAdapter.SuggestionViewHolder>() {

    private val addresses = mutableListOf<Address>()
    private var currentQuery = ""

    override fun onBindViewHolder(holder: SuggestionViewHolder, position: Int) =
        holder.bind(addresses[position])

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuggestionViewHolder =
        SuggestionViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.address_suggestion_item, parent, false)
        )

    fun setItems(currQuery: String, items: List<Address>) {
        val diffResult = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getNewListSize(): Int = items.size

            override fun getOldListSize(): Int = addresses.size

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                addresses[oldItemPosition] == items[newItemPosition]

            // If the query has changed, every pair counts as changed, even when the addresses are
            // equal. All rows then rebind to redraw the highlighting. For example, the same two
            // addresses with the query going from "Ma" to "Mai" give areItemsTheSame true and
            // areContentsTheSame false, so both rows get a change event.
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                (currentQuery == currQuery) && (addresses[oldItemPosition] == items[newItemPosition])
        })

        // calculateDiff has already finished comparing against the old list and old query. Both
        // must be replaced before dispatchUpdatesTo, because the rebinds it triggers read
        // addresses and currentQuery.
        addresses.clear()
        addresses.addAll(items)
        currentQuery = currQuery

        diffResult.dispatchUpdatesTo(this)
    }

    override fun getItemCount() = addresses.size

    /**
     * It is declared inner so that bind can reach the adapter's formatter, listener and
     * currentQuery.
     */
    inner class SuggestionViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val suggestionText: TextView = v.findViewById(R.id.tvSuggestion)

        fun bind(addr: Address) {
            val formattedAddress = formatter.highlightMatches(
                currentQuery,
                addr.toFullAddress()
            )
            suggestionText.setText(formattedAddress)

            itemView.setOnClickListener { listener.accept(addr) }
        }
    }
}
