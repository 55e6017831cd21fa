/*
 * Shows CheckupDescription items as expandable rows in a RecyclerView, each with a title, a hidden
 * description and a more-button. The adapter inflates one layout per row and binds title and
 * description by position. Each view holder toggles its own ExpandableLayout when its row is
 * tapped and animates the button icon to match. The list passed in is used for every position
 * lookup and for the item count.
 */
package de.quaneza.mobile.healthcheckups

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import de.quaneza.mobile.data.healthcheckups.CheckupDescription
import de.quaneza.mobile.animation.setImageResourceAnimated
import net.cachapa.expandablelayout.ExpandableLayout

/**
 *  [RecyclerView.Adapter] with view items for Health Checkup description information.
 *
 *  @see [(CheckupDescription)]
 */
internal class HealthCheckupInfoAdapter constructor(

  items: List<CheckupDescription>

) : RecyclerView.Adapter<HealthCheckupInfoAdapter.InfoViewHolder>() {

    private val items = items

    override fun onBindViewHolder(holder: InfoViewHolder, position: Int) {
        holder.bind(items[position])
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InfoViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.health_checkups_general_info_item, parent, false)

        return InfoViewHolder(
            view
        )
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class InfoViewHolder constructor(
        view: View
    ) : RecyclerView.ViewHolder(view) {

        private val moreButton: ImageView = view.findViewById(R.id.infoMoreButton)
        private val titleView: TextView = view.findViewById(R.id.infoTitle)
        private val expandableLayout: ExpandableLayout = view.findViewById(R.id.infoExpandable)
        private val descriptionView: TextView = view.findViewById(R.id.infoDescription)

        init {
            // The whole row view is the click target, not only the more-button. Each holder wires
            // this once at creation, so recycled holders keep their listener.
            view.setOnClickListener { v -> onMoreClicked(this@InfoViewHolder, v)  }
        }

        companion object {
            private fun onMoreClicked(holder: InfoViewHolder, view: View) {
                // The state is read before toggling, so the icon animation and the
                // expand-or-collapse branch both use the pre-click state. For example, a collapsed
                // row passes false and then expands.
                val isExpanded = holder.expandableLayout.isExpanded
                holder.moreButton.setImageResourceAnimated(
                    R.drawable.avd_show_less, R.drawable.avd_show_more, isExpanded)
                if (isExpanded) {
                    holder.expandableLayout.collapse()
                } else {
                    holder.expandableLayout.expand()
                }
            }
        }

        fun bind(item: CheckupDescription) {
            titleView.text = item.title
            descriptionView.text = item.description
        }

    }

}
