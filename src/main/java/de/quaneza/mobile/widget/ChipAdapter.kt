/*
 * Shows a list of ChipItem values as chips in a RecyclerView and passes chip taps and close-icon
 * taps to an optional listener. setItems diffs the new list against the current one with DiffUtil
 * before replacing it, then sends the changes so only affected rows rebind. Stable ids come from
 * the hash of each item's id string.
 */
package de.quaneza.mobile.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import de.quaneza.mobile.R

/**
 * Custom adapter implementation, for chip usage within a [RecyclerView].
 */
internal class ChipAdapter(
    @LayoutRes private val holderRes: Int
): RecyclerView.Adapter<ChipAdapter.ChipViewHolder>() {

    /** A list of all assigned items */
    private val items: MutableList<ChipItem> = ArrayList()

    /**
     * Read when a chip is clicked, not when it is bound, so replacing it also affects chips
     * already on screen. When null, taps are dropped.
     */
    var listener: SelectionListener? = null

    init {
        // Set in init because RecyclerView rejects this change once observers are registered on
        // the adapter.
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChipViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(holderRes, parent, false)

        return ChipViewHolder(view)
    }

    override fun onBindViewHolder(holder: ChipViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    override fun getItemId(position: Int): Long {
        val item = items[position]
        // Equal id strings always give equal item ids, because the id is the string's hashCode
        // widened to Long.
        return item.id.hashCode().toLong()
    }

    /**
     * Populates the given items into the adapter,
     * which are then ready to be drawn by root view.
     */
    fun setItems(items: List<ChipItem>) {
        val diffResult = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = this@ChipAdapter.items.size

            override fun getNewListSize(): Int = items.size

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return this@ChipAdapter.items[oldItemPosition] == items[newItemPosition]
            }

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                // Uses full equality rather than the id, so an item that keeps its id but changes
                // its text counts as a removal plus an insertion, not a change.
                return this@ChipAdapter.items[oldItemPosition] == items[newItemPosition]
            }
        })

        this.items.clear()
        this.items.addAll(items)
        // Dispatched after the swap so the adapter already reports the new size when RecyclerView
        // is notified.
        diffResult.dispatchUpdatesTo(this)
    }

    /**
     * Custom view holder for chip recycled items.
     */
    inner class ChipViewHolder(
        itemView: View
    ): RecyclerView.ViewHolder(itemView) {

        private val chip = itemView.findViewById<Chip>(R.id.chipView)

        fun bind(item: ChipItem) {
            chip.text = item.text
            // Listeners are rebound on every bind, so a recycled chip reports the item it now
            // shows and not the one it showed before.
            chip.setOnClickListener { value -> onChipClick(item, value) }
            chip.isCloseIconVisible = item.isCloseEnabled
            chip.setOnCloseIconClickListener { value -> onChipCloseClick(item, value) }
        }

        private fun onChipClick(item: ChipItem, view: View) {
            listener?.onSelected(item)
        }

        private fun onChipCloseClick(item: ChipItem, view: View) {
            listener?.onDeselected(item)
        }
    }
}
