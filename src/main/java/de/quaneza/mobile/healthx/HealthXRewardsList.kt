/*
 * A LinearLayout that shows reward entries through ListViewBinder, one inflated row per Reward
 * with icon, title and subtitle. setupStaticRewards fills it from the rewards list and stores the
 * listener, and tapping a row passes that reward's link resource to the listener.
 */
package de.quaneza.mobile.healthx

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import de.quaneza.mobile.R
import de.quaneza.mobile.support.ListViewBinder
import de.quaneza.mobile.healthx.Reward as RewardItem

class HealthXRewardsList @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * The binder gets this layout as the container its rows are added to.
     */
    private val adapter = RewardsAdapter(this)
    var listener: ItemSelectListener? = null

    private fun setItems(items: List<RewardItem>) {
        adapter.render(items)
    }

    fun setupStaticRewards(listener: ItemSelectListener) {
        setItems(rewards)
        // The listener is set after rendering, which is fine because rows read it only when
        // clicked.
        this.listener = listener
    }

    private inner class RewardsAdapter(layout: LinearLayout) : ListViewBinder<RewardItem>(layout) {
        override fun createItemView(inflater: LayoutInflater, parent: ViewGroup, item: RewardItem): View {
            val layout = inflater.inflate(R.layout.health_x_reward_item, parent, false)
            val rewardIcon = layout.findViewById<ImageView>(R.id.ivRewardIcon)
            val rewardTitle = layout.findViewById<TextView>(R.id.tvRewardTitle)
            val rewardSubtitle = layout.findViewById<TextView>(R.id.tvRewardSubtitle)
            val rewardContainer = layout.findViewById<View>(R.id.clRewardContainer)

            rewardIcon.setImageResource(item.iconRes)
            rewardTitle.setText(item.titleRes)
            rewardSubtitle.setText(item.subTitleRes)
            rewardContainer.setOnClickListener {
                // The listener is read at click time, not when the row is built; if it is null,
                // the click does nothing.
                listener.let { it?.onItemSelected(item.linkRes) }
            }
            return layout
        }
    }
}
