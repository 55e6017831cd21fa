/*
 * Adapter for the expanded answer list of one FAQ entry: row 0 shows the answer text in a title
 * holder, and each later row shows one action button, with getItemViewType choosing the layout
 * that onCreateViewHolder inflates.
 */
package de.quaneza.mobile.main.profile.faq

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import de.quaneza.mobile.data.profile.faq.FaqGateway

internal class FaqActionsAdapter constructor(
    private val answer: String,
    private val actions: List<FaqGateway.FaqAction>?
) : RecyclerView.Adapter<FaqViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FaqViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            ITEM_VIEW_TYPE -> {
                val view = inflater.inflate(R.layout.faq_item, parent, false)
                FaqItemTitleViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.faq_item_action, parent, false)
                FaqActionViewHolder(view)
            }
        }
    }

    /**
     * A position p above 0 binds actions[p - 1]; with three actions the count is 4, and position 2
     * binds actions[1].
     */
    override fun onBindViewHolder(holder: FaqViewHolder, position: Int) {
        when (position) {
            0 -> (holder as FaqItemTitleViewHolder).titleView.text = answer
            else -> (holder as FaqActionViewHolder).bind(actions!![position - 1])
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) ITEM_VIEW_TYPE else ACTION_VIEW_TYPE
    }

    /**
     * Null actions give a count of 1, so only the answer row is bound and the actions list is
     * never read.
     */
    override fun getItemCount(): Int {
        val count = actions?.size ?: 0
        return count + 1
    }
}
