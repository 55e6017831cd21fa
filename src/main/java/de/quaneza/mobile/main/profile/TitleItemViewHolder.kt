/*
 * Binds a profile title row with its icon drawn beside the text. A tap reports the item's icon
 * resource as the selection type, and the listener is reset on each bind so a recycled row reports
 * its current item.
 */
package de.quaneza.mobile.main.profile

import android.view.View
import de.quaneza.mobile.R
import de.quaneza.mobile.widget.DrawableTextView

internal class TitleItemViewHolder(
    view: View,
    private val listener: ProfileActionListener
) : ProfileItemViewHolder(view) {

    private val titleView: DrawableTextView = view.findViewById(R.id.title)

    override fun bind(item: ProfileItem) {
        titleView.setCompoundDrawablesRelativeWithIntrinsicBoundsLollipopSafe(item.icon)
        titleView.setText(item.title)

        itemView.setOnClickListener { listener.onItemSelected(item.icon) }
    }

}
