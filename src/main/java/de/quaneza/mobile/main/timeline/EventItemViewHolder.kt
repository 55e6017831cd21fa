/*
 * Binds one ToolbarAction into an event row, with title, subtitle, a tinted icon and a click that
 * runs the action.
 */
package de.quaneza.mobile.main.timeline

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import de.quaneza.mobile.widget.bottomnavigation.TintImageView

internal class EventItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val titleView: TextView = view.findViewById(R.id.eventItemTitle)
    private val subtitleView: TextView = view.findViewById(R.id.eventItemSubTitle)
    private val iconView: TintImageView = view.findViewById(R.id.eventItemIcon)

    fun bind(item: ToolbarAction) {
        // The listener is replaced on each bind, so a reused view runs only the latest item's
        // action.
        itemView.setOnClickListener {
            item.action()
        }

        titleView.text = item.title
        subtitleView.text = item.subtitle

        // The icon is set as the background, and every row gets the same quaneza colour tint.
        iconView.setBackgroundResource(item.iconRes)
        iconView.setBackgroundTintRes(R.color.quaneza)
    }
}
