/*
 * A RecyclerView adapter over a fixed list of IconItem, where each row shows a label and an icon.
 * Rows are inflated from health_x_icon_item, and the holder looks up its two views once so that
 * bind only sets resources.
 */
package de.quaneza.mobile.healthx

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import de.quaneza.mobile.deeplinks.util.inflateItem

/**
 * The list is fixed at construction and there is no update method, so showing other icons needs a
 * new adapter.
 */
internal class IconAdapter(private val icons: List<IconItem>) : RecyclerView.Adapter<IconAdapter.IconViewHolder>() {

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconViewHolder {
    return IconViewHolder(inflateItem(parent, R.layout.health_x_icon_item))
  }

  override fun getItemCount() = icons.size

  override fun onBindViewHolder(holder: IconViewHolder, position: Int) {
    val icon = icons[position]
    holder.bind(icon)
  }

  internal inner class IconViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val labelView: TextView = itemView.findViewById(R.id.tvLabel)
    private val iconView: ImageView = itemView.findViewById(R.id.ivIcon)

    fun bind(icon: IconItem) {
      labelView.setText(icon.label)
      // The drawable is applied as the view's background, not as its image source.
      iconView.setBackgroundResource(icon.iconId)
    }
  }
}
