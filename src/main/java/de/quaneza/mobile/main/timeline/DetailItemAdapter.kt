/*
 * Turns each ToolbarAction into a row view for the ListViewBinder over the given LinearLayout,
 * reusing EventItemViewHolder to fill the row.
 */
package de.quaneza.mobile.main.timeline

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import de.quaneza.mobile.R
import de.quaneza.mobile.support.ListViewBinder

/**
 * [ListViewBinder] for [ToolbarAction] instances.
 */
internal class DetailItemAdapter(layout: LinearLayout) : ListViewBinder<ToolbarAction>(layout) {

    override fun createItemView(li: LayoutInflater, parent: ViewGroup, item: ToolbarAction): View {
        val view = li.inflate(R.layout.timeline_detail_item, parent, false)
        // The holder is only a binding helper here; its itemView is returned and the holder itself
        // is not kept.
        val holder = EventItemViewHolder(view).apply {
            bind(item)
        }

        return holder.itemView
    }
}
