/*
 * Shows FAQ search results as a list of question cards. Each card holds a nested list with the
 * answer and any action buttons. FaqCategoryAdapter binds one card per FaqSearchResult, highlights
 * the matched terms in the question, and gives each card its own FaqItemAdapter for that result.
 * The nested adapter puts the answer at position 0 and the item's actions after it, and picks the
 * view type from the position. Both adapters use the same SearchHighlighter instance, so question
 * and answer matches get the same styling.
 */
package de.quaneza.mobile.main.profile.faq

import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.FaqActionClickEvent
import de.quaneza.mobile.data.profile.faq.FaqGateway
import de.quaneza.mobile.data.profile.faq.FaqSearchUseCase.FaqSearchResult
import de.quaneza.mobile.data.profile.faq.FaqSearchUseCase.TermMatches
import de.quaneza.mobile.support.Navigator
import de.quaneza.mobile.support.SearchHighlighter
import de.quaneza.mobile.deeplinks.util.hide
import de.quaneza.mobile.deeplinks.util.show

class FaqCategoryAdapter(
    private val formatter: SearchHighlighter
) : RecyclerView.Adapter<FaqCategoryAdapter.CategoryViewHolder>() {

    /**
     * Assigning a new list calls notifyDataSetChanged, which refreshes every row. Nothing is
     * diffed, so each assignment rebinds every visible card.
     */
    var items: List<FaqSearchResult> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.faq_category_item, parent, false)
        return CategoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val titleView: TextView = view.findViewById(R.id.faqItemTitle)
        private val answersRecyclerView: RecyclerView = view.findViewById(
            R.id.faqItemRecyclerView
        )

        val moreButton: ImageView = view.findViewById(R.id.moreButton)

        fun bind(item: FaqSearchResult) {
            val question = SpannableString(item.item.question)
            // Each TermMatches entry holds one term and its start offsets in the question. All
            // terms are applied to the same spannable, so highlights from several terms pile up on
            // one title.
            for (matches in item.result) {
                formatter.highlightIndexes(question, matches.questionMatchesStart, matches.term)
            }
            titleView.text = question
            answersRecyclerView.show()
            // A new nested adapter is made on every bind. This keeps a recycled card from showing
            // the answer or actions of the result it held before.
            answersRecyclerView.adapter = FaqItemAdapter(formatter, item)
            moreButton.hide()
        }
    }

    internal class FaqItemAdapter(
        private val formatter: SearchHighlighter,
        private val item: FaqSearchResult
    ) : RecyclerView.Adapter<FaqViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FaqViewHolder {
            val context = parent.context
            val layoutInflater = LayoutInflater.from(context)
            // viewType comes from getItemViewType. A value of 0 inflates the answer layout, and
            // any other value inflates the action button layout.
            return if (viewType == VIEW_TYPE_ITEM) {
                val view = layoutInflater.inflate(R.layout.faq_item, parent, false)
                AnswerViewHolder(view)
            } else {
                val view = layoutInflater.inflate(R.layout.faq_item_action, parent, false)
                ActionViewHolder(view)
            }
        }

        /**
         * The answer row sits at position 0, so action rows are shifted by one. With two actions
         * the count is 3, and position 2 binds actions[1]. Action rows exist only when actions is
         * non-null, because otherwise the count is 1.
         */
        override fun onBindViewHolder(holder: FaqViewHolder, position: Int) {
            when (holder) {
                is AnswerViewHolder -> holder.bindAnswer(item, item.result)
                is ActionViewHolder -> holder.bind(item.item.actions?.get(position - 1)!!)
            }
        }

        // One answer row followed by one row per action.
        override fun getItemCount(): Int = (item.item.actions?.size ?: 0) + 1

        /**
         * The position is matched against VIEW_TYPE_ITEM, which is 0. So only the first row is the
         * answer row, and every later row is an action row.
         */
        override fun getItemViewType(position: Int): Int =
            when (position) {
                VIEW_TYPE_ITEM -> VIEW_TYPE_ITEM
                else -> VIEW_TYPE_ACTION
            }

        inner class AnswerViewHolder(view: View) : FaqViewHolder(view) {
            private val titleView: TextView = view.findViewById(R.id.faqItemTitle)

            /**
             * Works like the question highlighting in bind, but uses each term's answer offsets
             * instead of its question offsets.
             */
            fun bindAnswer(item: FaqSearchResult, faqItemSearchResult: List<TermMatches>) {
                val answer = SpannableString(item.item.answer)
                for (matches in faqItemSearchResult) {
                    formatter.highlightIndexes(answer, matches.answerMatchesStart, matches.term)
                }
                titleView.text = answer
            }
        }

        inner class ActionViewHolder(view: View) : FaqViewHolder(view) {
            val actionButton: Button = view.findViewById(R.id.faqAction)

            fun bind(actions: FaqGateway.FaqAction) {
                actionButton.setText(actions.title)
                // A click opens the action's type through Navigator.openUrl and then logs the
                // action's trackingId as a FaqActionClickEvent.
                actionButton.setOnClickListener {
                    Navigator.openUrl(it.context, actions.type)
                    AnalyticsTracker.getInstance(it.context).logEvent(FaqActionClickEvent(actions.trackingId))
                }
            }
        }
    }
}

/*
 * Faq view types.
 */
private const val VIEW_TYPE_ITEM = 0
/**
 * These are top-level and private to this file, so FaqItemAdapter can read them without a
 * companion object.
 */
private const val VIEW_TYPE_ACTION = 1
