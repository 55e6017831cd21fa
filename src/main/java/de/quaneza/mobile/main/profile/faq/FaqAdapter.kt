/*
 * Shows the FAQ questions as collapsible rows, tracking per position whether each row is expanded
 * and rebinding a row when its header is tapped.
 */
package de.quaneza.mobile.main.profile.faq

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import de.quaneza.mobile.data.profile.faq.FaqGateway
import de.quaneza.mobile.animation.setImageResourceAnimated

class FaqAdapter : RecyclerView.Adapter<FaqItemViewHolder>() {

    var items: List<FaqGateway.FaqItem> = emptyList()
        set(value) {
            field = value
            // States reset only when the size changes, so a new list of the same length keeps its
            // expanded rows by position.
            if (field.size != expandedStates.size) {
                // A single item starts expanded, otherwise all items start collapsed.
                expandedStates = if (field.size == 1) Array(field.size) { 0 } else Array(field.size) { -1 }
            }
            notifyDataSetChanged()
        }

    // Per row: its own position when expanded, -1 when collapsed.
    private var expandedStates: Array<Int> = emptyArray()

    private fun onToggle(i: Int, isExpanded: Boolean, holder: FaqItemViewHolder, view: View) {
        // Stores the row's own position to mark it expanded; tapping collapsed row 2 sets
        // expandedStates[2] to 2, and tapping it again sets -1.
        expandedStates[i] = if (isExpanded) -1 else i
        holder.expandIcon.setImageResourceAnimated(R.drawable.avd_show_less, R.drawable.avd_show_more, isExpanded)
        notifyItemChanged(i)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FaqItemViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.faq_category_item, parent, false)
        return FaqItemViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: FaqItemViewHolder, position: Int) {
        val item = items[position]
        val isExpanded = position == expandedStates[position]
        holder.bind(item, isExpanded)
        // The listener captures isExpanded from this bind; notifyItemChanged in onToggle rebinds
        // the row, which installs a listener holding the new state.
        holder.itemView.setOnClickListener { onToggle(position, isExpanded, holder, it) }
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
