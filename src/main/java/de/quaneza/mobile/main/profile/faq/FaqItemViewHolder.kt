/*
 * Binds one FAQ entry: the question goes into the title, while the nested answer list's visibility
 * and the icon follow the expanded flag.
 */
package de.quaneza.mobile.main.profile.faq

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import de.quaneza.mobile.data.profile.faq.FaqGateway

class FaqItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val titleView: TextView = view.findViewById(R.id.faqItemTitle)
    private val answersView: RecyclerView = view.findViewById(
        R.id.faqItemRecyclerView
    )
    val expandIcon: ImageView = view.findViewById(R.id.moreButton)

    fun bind(item: FaqGateway.FaqItem, isExpanded: Boolean) {
        titleView.text = item.question
        answersView.visibility = if (isExpanded) View.VISIBLE else View.GONE
        // A new FaqActionsAdapter is attached on every bind, even while the list is hidden; the
        // icon is set here without animation, unlike the toggle in FaqAdapter.
        answersView.adapter = FaqActionsAdapter(item.answer, item.actions)

        val drawableId = (if (isExpanded) R.drawable.avd_show_less else R.drawable.avd_show_more)
        expandIcon.setImageResource(drawableId)
    }
}
