/*
 * Shows recommendations in a RecyclerView, each with an approve checkbox and a detail text that
 * expands or collapses with a height animation. setItems wraps each recommendation with an
 * expanded flag carried over by type, and DiffUtil dispatches the changes with a payload naming
 * what changed. Partial binds use that payload to update only the checkbox or to animate the
 * detail, while full binds set everything without animation. Approve taps go to the owner's
 * callback, but expand taps flip the flag locally and request an animated rebind.
 */
package de.quaneza.scanlib.pagegallery

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.data.common.Recommendation
import de.quaneza.scanlib.R
import de.quaneza.scanlib.util.hide
import de.quaneza.scanlib.util.measureHeight
import de.quaneza.scanlib.util.setHeight
import de.quaneza.scanlib.util.setVisible

internal class RecommendationAdapter(
    val onRecommendationApproveChange: (Recommendation) -> Unit
) : RecyclerView.Adapter<RecommendationAdapter.RecommendationViewHolder>() {
    /**
     * Each entry pairs a recommendation with its local expanded flag, and setItems swaps the whole
     * list.
     */
    private var items: List<RecommendationWrapper> = emptyList()

    private fun onApproveClick(vh: RecommendationViewHolder, v: View) {
        // A holder that is being removed or is not laid out yet reports NO_POSITION, so the tap is
        // ignored instead of indexing out of range.
        if (vh.adapterPosition == RecyclerView.NO_POSITION) return
        val wrapper = items[vh.adapterPosition]

        // Approval is not changed here. It shows only after a list with the changed flag goes
        // through setItems, whose diff then sends APPROVE_PAYLOAD.
        onRecommendationApproveChange.invoke(wrapper.recommendation)
    }

    private fun onExpandClick(vh: RecommendationViewHolder, v: View) {
        if (vh.adapterPosition == RecyclerView.NO_POSITION) return
        val wrapper = items[vh.adapterPosition]
        wrapper.expanded = !wrapper.expanded

        // This payload makes the partial bind animate the detail instead of rebinding the whole
        // row.
        notifyItemChanged(vh.adapterPosition, EXPAND_PAYLOAD)
    }

    override fun onBindViewHolder(viewHolder: RecommendationViewHolder, position: Int) {
        viewHolder.bind(items[position])
        viewHolder.checkArea.setOnClickListener { v -> onApproveClick(viewHolder, v) }
        viewHolder.expandArea.setOnClickListener { v -> onExpandClick(viewHolder, v) }
    }

    override fun onBindViewHolder(holder: RecommendationViewHolder, position: Int, payloads: List<Any>) {
        // Without payloads, the base implementation falls back to the full bind, which sets state
        // without animation.
        if (payloads.isEmpty()) {
            return super.onBindViewHolder(holder, position, payloads)
        }

        val payload = payloads[0]
        val wrapper = items[position]

        // Payloads are compared by reference with the two companion bundles, because Bundle does
        // not override equals. Any other payload, such as the empty Bundle from getChangePayload,
        // leaves the row as it is.
        if (payload == APPROVE_PAYLOAD) {
            // Update only checkbox state.
            holder.checkBox.isChecked = wrapper.recommendation.approved
        } else if (payload == EXPAND_PAYLOAD) {
            holder.updateExpanded(wrapper, true)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecommendationViewHolder {
        val vh = LayoutInflater.from(parent.context)
            .inflate(R.layout.scanlib_recommendation_item, parent, false)
        return RecommendationViewHolder(vh)
    }

    override fun onViewRecycled(holder: RecommendationViewHolder) {
        super.onViewRecycled(holder)
        // A recycled holder may still be animating a previous row's detail height. Cancelling it
        // and dropping its listeners stops it from resizing the view after rebinding.
        holder.animator?.cancel()
        holder.animator?.removeAllListeners()
    }

    override fun getItemCount(): Int = items.size

    /**
     * Based on the wrapper's identity hash, because RecommendationWrapper does not override
     * hashCode, so ids change whenever setItems creates new wrappers.
     */
    override fun getItemId(position: Int): Long = items[position].hashCode().toLong()

    fun setItems(list: List<Recommendation>) {
        val oldItems = this.items
        val newItems = list.map { recommendation ->
            val equalType = oldItems.firstOrNull { it.recommendation.type == recommendation.type }
            val expanded = equalType?.expanded ?: false
            // Keep the expanded state of an item whose type is still present.
            RecommendationWrapper(recommendation, expanded)
        }

        val diffCb = object : DiffUtil.Callback() {
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val old = oldItems[oldItemPosition]
                val new = newItems[newItemPosition]

                // Only approval and expanded state count as content, so a change in title or
                // detail alone is reported as unchanged.
                return old.expanded == new.expanded &&
                        old.recommendation.approved == new.recommendation.approved
            }

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val old = oldItems[oldItemPosition]
                val new = newItems[newItemPosition]
                return old.recommendation.type == new.recommendation.type
            }

            override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any {
                val old = oldItems[oldItemPosition]
                val new = newItems[newItemPosition]

                val checkedChanged = old.recommendation.approved != new.recommendation.approved
                val expandedChanged = old.expanded != new.expanded

                // When both changed, only APPROVE_PAYLOAD is sent and the detail is not
                // re-animated. The empty Bundle matches neither payload in the partial bind.
                return when {
                    checkedChanged -> APPROVE_PAYLOAD
                    expandedChanged -> EXPAND_PAYLOAD
                    else -> Bundle()
                }
            }

            override fun getNewListSize(): Int = newItems.size
            override fun getOldListSize(): Int = oldItems.size
        }

        // Old types [A, B] against new types [B, C], for example, yield a removal of A, an
        // insertion of C and B kept with a content check.
        val result: DiffUtil.DiffResult = DiffUtil.calculateDiff(diffCb)
        result.dispatchUpdatesTo(this)

        this.items = newItems
    }

    class RecommendationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Holds the running expand or collapse animation so that a new toggle or recycling can
         * cancel it.
         */
        var animator: ValueAnimator? = null
        val checkArea: View = itemView.findViewById(R.id.scanlib_recommendation_checkarea)
        val expandArea: View = itemView.findViewById(R.id.scanlib_recommendation_expandarea)
        val checkBox: CheckBox = itemView.findViewById(R.id.scanlib_recommendation_checkbox)
        val mainText: TextView = itemView.findViewById(R.id.scanlib_recommendation_main)
        val additionalText: TextView = itemView.findViewById(R.id.scanlib_recommendation_additional)
        val showMoreText: TextView = itemView.findViewById(R.id.scanlib_recommendation_showmore)

        private fun addHeightListener(animator: ValueAnimator, onUpdate: (ValueAnimator) -> Unit): ValueAnimator {
            animator.addUpdateListener { valueAnimator -> onUpdate(valueAnimator) }

            return animator
        }

        /**
         * Both update listeners write the animator's current Int value as the detail's height.
         */
        private fun onExpandHeightUpdate(valueAnimator: ValueAnimator) {
            additionalText.setHeight(valueAnimator.animatedValue as Int)
        }

        private fun onCollapseHeightUpdate(valueAnimator: ValueAnimator) {
            additionalText.setHeight(valueAnimator.animatedValue as Int)
        }

        fun bind(recommendationWrapper: RecommendationWrapper) {
            val recommendation = recommendationWrapper.recommendation
            checkBox.isChecked = recommendation.approved
            mainText.text = recommendation.title
            additionalText.text = recommendation.detail

            // Full binds never animate, so a bound row shows its final expanded state at once.
            updateExpanded(recommendationWrapper, false)
        }

        fun updateExpanded(recommendation: RecommendationWrapper, animated: Boolean) {
            val expanded = recommendation.expanded

            showMoreText.setText(
                if (expanded) R.string.scanlib_recommendation_show_less else R.string.scanlib_recommendation_show_more
            )

            if (!animated) {
                additionalText.setVisible(expanded)
                return
            }

            // Stopping the previous animation first keeps two animators from writing the height at
            // the same time.
            animator?.cancel()
            animator?.removeAllListeners()

            when {
                expanded -> {
                    // The target height comes from measureHeight given the main text's width, and
                    // the animation grows from 0 up to it.
                    val animator = ValueAnimator.ofInt(0, additionalText.measureHeight(mainText.width))
                            .let { addHeightListener(it, this::onExpandHeightUpdate) }

                    // Height is zeroed before the start so that the full text is not drawn before
                    // the first frame.
                    additionalText.setHeight(0)
                    animator.start()

                    this.animator = animator
                }
                else -> {
                    // Collapsing starts from the current laid-out height, which is partway if an
                    // expansion was just cancelled.
                    val animator = ValueAnimator.ofInt(additionalText.height, 0)
                            .let { addHeightListener(it, this::onCollapseHeightUpdate) }
                            .also { a -> a.addListener(object : AnimatorListenerAdapter() {
                                override fun onAnimationEnd(animation: Animator) {
                                    // The text is hidden only when the animation ends, so it
                                    // shrinks visibly before it disappears.
                                    additionalText.hide()

                                }
                            }) }

                    animator.start()

                    this.animator = animator
                }
            }
        }
    }

    /**
     * The mutable expanded flag is UI state that belongs to the adapter, not part of the
     * Recommendation.
     */
    class RecommendationWrapper(
        val recommendation: Recommendation,
        var expanded: Boolean = false
    )


    private companion object {
        /**
         * The boolean inside is never read. Only the object's identity matters to the partial
         * bind.
         */
        private val EXPAND_PAYLOAD = Bundle().apply {
            putBoolean("change_state_expand", true)
        }

        private val APPROVE_PAYLOAD = Bundle().apply {
            putBoolean("change_state_approve", true)
        }
    }
}
