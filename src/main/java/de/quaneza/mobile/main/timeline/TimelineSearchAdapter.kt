/*
 * Shows search results as a sectioned list. Items are compared with the given comparator and
 * grouped by the date string from dateFormatter, with each group under a timeline_list_header.
 * Rows reuse the timeline event view holder and then overlay the highlighted search terms on the
 * title and description.
 */
package de.quaneza.mobile.main.timeline

import android.text.SpannableString
import android.view.ViewGroup
import de.quaneza.mobile.R
import de.quaneza.mobile.data.timeline.TimelineSearch
import de.quaneza.mobile.dates.DateFormatter
import de.quaneza.mobile.support.SearchHighlighter
import de.quaneza.mobile.support.SectionedAdapter

/**
 * Search results are sorted newest first, because second is compared against first. They are grouped under
 * date headers.
 */
class TimelineSearchAdapter(
    private val dateFormatter: DateFormatter,
    private val timeFormatter: DateFormatter,
    private val timelineClickListener: TimelineAdapter.TimelineClickListener,
    private val highlighter: SearchHighlighter
) : SectionedAdapter<TimelineSearch.SearchResult, TimelineSearchAdapter.EventViewHolder>(
        Comparator<TimelineSearch.SearchResult> { first, second -> second.event.date.compareTo(first.event.date) }
) {
    // Stable ids come from the hash of the event id, so the same event keeps its id across
    // updates.
    override fun getItemStableId(item: TimelineSearch.SearchResult): Long {
        return item.event.id.hashCode().toLong()
    }

    // Items whose dates format to the same string share one header; for example, two events on the
    // same day fall under one header when dateFormatter shows only the day.
    override fun getSectionKey(item: TimelineSearch.SearchResult): String {
        return dateFormatter.format(item.event.date)
    }

    override fun getHeaderLayoutRes(): Int {
        return R.layout.timeline_list_header
    }

    override fun createItemViewHolder(parent: ViewGroup, i: Int): EventViewHolder {
        return EventViewHolder(parent, timeFormatter, timelineClickListener)
    }

    override fun bindItem(holder: EventViewHolder, item: TimelineSearch.SearchResult) {
        holder.bindItem(item)
    }

    // An inner class, so bindItem can reach the adapter's highlighter.
    inner class EventViewHolder(
            parent: ViewGroup,
            timeFormatter: DateFormatter,
            listener: TimelineAdapter.TimelineClickListener
    ) : TimelineAdapter.TimelineEventViewHolder(parent, timeFormatter, listener) {
        fun bindItem(item: TimelineSearch.SearchResult) {
            // The base bind runs first, and its title and subtitle are then overwritten with the
            // highlighted spans.
            super.bind(item.event)

            val title = SpannableString(item.event.title)
            val description = SpannableString(item.event.description)

            // Each match marks its own start offsets with its own term, so several terms can be
            // highlighted in the same text.
            item.matches.forEach {
                val term = it.term
                if (it.titleMatchesStart.isNotEmpty()) {
                    highlighter.highlightIndexes(title, it.titleMatchesStart, term)
                }
                if (it.descMatchesStart.isNotEmpty()) {
                    highlighter.highlightIndexes(description, it.descMatchesStart, term)
                }
            }
            titleView.text = title
            subtitleView.text = description
        }
    }
}
