/*
 * Common base for profile row holders; each subclass fills its views from a ProfileItem in bind.
 */
package de.quaneza.mobile.main.profile

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class ProfileItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    abstract fun bind(item: ProfileItem)
}
