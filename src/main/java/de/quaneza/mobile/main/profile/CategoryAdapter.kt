/*
 * Lists profile menu entries, each showing an icon and a title, and reports taps to its owner as
 * an adapter position through the positionClicked callback. replaceItems copies the given list
 * into the adapter's own list and redraws every row, so later changes to the caller's list are not
 * shown until it is called again. Disabled entries are still bound but have their row view
 * disabled.
 */
package de.quaneza.mobile.main.profile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import de.quaneza.mobile.widget.DrawableTextView

internal class CategoryAdapter(private val positionClicked: (Int) -> Unit) :
    RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {
    /**
     * Owned by the adapter; it is filled only through replaceItems.
     */
    private val items = ArrayList<ProfileItem>()

    override fun onCreateViewHolder(parent: ViewGroup, popularity: Int): CategoryViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.profile_master_item, parent, false)

        return CategoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) = holder.bind(items[position])

    override fun getItemCount(): Int = items.size

    fun replaceItems(items: List<ProfileItem>) {
        this.items.clear()
        this.items.addAll(items)
        // Redraws every row rather than working out which rows changed.
        notifyDataSetChanged()
    }

    inner class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val titleView: DrawableTextView = itemView.findViewById(R.id.title)

        fun bind(item: ProfileItem) {
            itemView.isEnabled = item.isEnabled
            titleView.setCompoundDrawablesRelativeWithIntrinsicBoundsLollipopSafe(item.icon)
            titleView.setText(item.title)
            // Set on every bind, so a recycled row always replaces its old listener.
            itemView.setOnClickListener(::onItemClicked)
        }

        @Suppress("unused", "UNUSED_PARAMETER")
        private fun onItemClicked(v: View) {
            // The position is read when the tap happens, not captured in bind, so it follows moved
            // rows; during a pending layout it can be RecyclerView.NO_POSITION.
            positionClicked(getAdapterPosition())
        }
    }
}
