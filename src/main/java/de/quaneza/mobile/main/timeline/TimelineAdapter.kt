/*
 * Binds the timeline list (health prompts, recommendation items and dated timeline entries)
 * through a SectionedAdapter. The comparator orders items, getSectionKey groups them under
 * headers, and getItemType returns the type ordinal that createItemViewHolder uses to pick a
 * holder. bindItem then forwards each item to that holder's bind. The click and dismiss callbacks
 * come in through the constructor, and the holders reach them directly or as constructor
 * arguments.
 */
package de.quaneza.mobile.main.timeline

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import de.quaneza.mobile.data.healthprompt.HealthPromptList
import de.quaneza.mobile.data.timeline.RecommendationTimelineItem
import de.quaneza.mobile.data.timeline.RecommendedCheckupsEntry
import de.quaneza.mobile.data.timeline.TimelineEventKind
import de.quaneza.mobile.data.timeline.TimelineEntry
import de.quaneza.mobile.data.timeline.TimelineItem
import de.quaneza.mobile.data.timeline.TimelineItem.TimelineItemType
import de.quaneza.mobile.data.util.logging.isInFuture
import de.quaneza.mobile.support.SectionedAdapter
import de.quaneza.mobile.dates.DateFormatter
import de.quaneza.mobile.deeplinks.util.hide
import de.quaneza.mobile.deeplinks.util.makeInvisible
import de.quaneza.mobile.deeplinks.util.setVisible
import de.quaneza.mobile.deeplinks.util.show
import de.quaneza.mobile.widget.PageIndicatorDecoration
import de.quaneza.mobile.widget.SliderView
import de.quaneza.mobile.widget.bottomnavigation.TintImageView
import de.quaneza.mobile.main.timeline.TimelineCategoryResources.getCategoryIconResId

class TimelineAdapter(
  private val context: Context,
  private val dateFormatter: DateFormatter,
  private val timeFormatter: DateFormatter,
  private val timelineClickListener: TimelineClickListener,
  private val promptDismissListener: TimelineSelectionListener,
  private val recommendationClickListener: RecommendationClickListener
) : SectionedAdapter<TimelineItem, TimelineAdapter.BaseViewHolder<TimelineItem>>(Comparator { first, second ->
  if (first.type != second.type) {
    // Different types sort by their enum order. Items of the same type are read as TimelineEntry
    // and compared by date with the operands swapped, so newer dates come first.
    first.type.compareTo(second.type)
  } else (second as TimelineEntry).date.compareTo((first as TimelineEntry).date)
}) {

  override fun getHeaderLayoutRes(): Int = R.layout.timeline_list_header

  // viewType is the ordinal from getItemType, and any ordinal other than the two named ones gets a
  // TimelineEventViewHolder. The unchecked cast lets holders typed for different items share the
  // adapter's holder type.
  override fun createItemViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<TimelineItem> {
    return when (viewType) {
      TimelineItemType.HEALTH_PROMPTS.ordinal -> {
        HealthPromptsViewHolder(parent)
      }

      TimelineItemType.TYPE_RECOMMENDATIONS.ordinal -> RecommendationViewHolder(parent)

      else -> TimelineEventViewHolder(parent, timeFormatter, timelineClickListener)
    } as BaseViewHolder<TimelineItem>
  }

  // This relies on the holder having been picked from the same item.type, so its bind receives the
  // item subtype it expects.
  override fun bindItem(holder: BaseViewHolder<TimelineItem>, item: TimelineItem) {
    holder.bind(item)
  }

  // Health prompts get a null key and all recommendations share one localized label. Every other
  // item is keyed by its formatted date, so entries whose dates format to the same text fall under
  // one header.
  override fun getSectionKey(item: TimelineItem): String? {
    return when (item.type) {
      TimelineItemType.HEALTH_PROMPTS -> null
      TimelineItemType.TYPE_RECOMMENDATIONS -> context.getString(R.string.Timeline_Recommendation_Label)
      else -> dateFormatter.format((item as TimelineEntry).date)
    }
  }

  override fun getItemType(item: TimelineItem) = item.type.ordinal

  // Recommendations and entries use their id's hashCode widened to Long, so the id stays the same
  // across list updates as long as the item's id does.
  override fun getItemStableId(item: TimelineItem): Long {
    return when (item.type) {
      TimelineItemType.HEALTH_PROMPTS -> 0L // only one item of this type
      TimelineItemType.TYPE_RECOMMENDATIONS -> (item as RecommendationTimelineItem).id.hashCode().toLong()
      else -> (item as TimelineEntry).id.hashCode().toLong()
    }
  }

  // The layout is inflated against the parent but not attached, as RecyclerView requires. The type
  // parameter shadows the imported TimelineItem and only names the item type each subclass binds.
  abstract class BaseViewHolder<TimelineItem>(@LayoutRes layoutRes: Int, view: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(view.context).inflate(layoutRes, view, false)
  ) {
    abstract fun bind(item: TimelineItem)
  }


  // This class is inner so it can reach promptDismissListener. One HealthPromptAdapter per holder
  // is attached to the slider once, and bind only replaces its data.
  inner class HealthPromptsViewHolder(parent: ViewGroup) :
    BaseViewHolder<HealthPromptList>(R.layout.timeline_health_prompts_item, parent) {

    private val slider: SliderView = itemView.findViewById(R.id.health_prompt_list)
    private var promptAdapter: HealthPromptAdapter = HealthPromptAdapter(promptDismissListener)

    init {
      slider.setAdapter(promptAdapter)
      // Adding the decoration in init rather than in bind keeps a recycled holder from stacking a
      // second indicator on each rebind.
      slider.addItemDecoration(PageIndicatorDecoration(parent.context))
    }

    override fun bind(item: HealthPromptList) {
      promptAdapter.setHealthPrompts(item)
    }

  }

  // Unlike the other holders this class is not inner, so the formatter and listener are passed in
  // explicitly. It is open, and its title and subtitle views are protected for subclasses.
  open class TimelineEventViewHolder(
    parent: ViewGroup,
    private val timeFormatter: DateFormatter,
    private val listener: TimelineClickListener
  ) : BaseViewHolder<TimelineEntry>(R.layout.timeline_event_item, parent) {

    private val icon: TintImageView = itemView.findViewById(R.id.icon)
    protected val titleView: TextView = itemView.findViewById(R.id.title)
    protected val subtitleView: TextView = itemView.findViewById(R.id.subtitle)
    private val container: ViewGroup = itemView.findViewById(R.id.itemContainer)
    private val timeView = itemView.findViewById<TextView>(R.id.time)
    private val unreadIndicator: View = itemView.findViewById(R.id.timelineUnreadIndicator)

    /**
     * The displayCategory string sets both the icon's accessibility text and, through
     * getCategoryIconResId, its image.
     */
    override fun bind(item: TimelineEntry) {
      itemView.run {
        icon.contentDescription = item.displayCategory
        icon.setImageResource(getCategoryIconResId(item.displayCategory))
        titleView.text = item.title
        subtitleView.text = item.description

        // The listener is reset on each bind, so a recycled holder reports the entry it currently
        // shows.
        container.setOnClickListener {
          listener.onEventClick(item)
        }
      }

      if (item.read) unreadIndicator.makeInvisible() else unreadIndicator.show()
      // The time is shown only for future-dated entries that are not contract starts. Otherwise it
      // is hidden and its text cleared, so a recycled row never keeps a time from an earlier item.
      if (item.date.isInFuture() && item.category != TimelineEventKind.CONTRACT_START.id) {
        timeView.show()
        timeView.text = timeFormatter.format(item.date)
      } else {
        timeView.hide()
        timeView.text = null
      }
    }

  }

  // This class is inner so the click can go to the adapter's recommendationClickListener.
  inner class RecommendationViewHolder(parent: ViewGroup) :
    BaseViewHolder<RecommendationTimelineItem>(R.layout.timeline_recommendation_item, parent) {

    private val unreadIndicator: View = itemView.findViewById(R.id.timelineUnreadIndicator)
    private val icon: TintImageView = itemView.findViewById(R.id.icon)
    private val counter: TextView = itemView.findViewById(R.id.counter)

    override fun bind(item: RecommendationTimelineItem) {
      // Only RecommendedCheckupsEntry is rendered. For any other subtype the method returns
      // without touching the views.
      if (item !is RecommendedCheckupsEntry) return

      itemView.run {
        icon.contentDescription = item.id
        counter.text = item.availableCounter.toString()

        // The counter and the unread dot share one flag: with availableCounter 0 both get false,
        // and with 3 both get true and the counter reads "3".
        counter.setVisible(item.availableCounter > 0)
        unreadIndicator.setVisible(item.availableCounter > 0)

        // The whole row is clickable and passes only the recommendation id.
        setOnClickListener {
          recommendationClickListener.onRecommendationClick(item.id)
        }

      }
    }
  }

  // Declared as a fun interface so callers such as TimelineFragment can supply a lambda.
  fun interface TimelineClickListener {
    fun onEventClick(event: TimelineEntry)
  }

  fun interface RecommendationClickListener {
    fun onRecommendationClick(id: String)
  }

}
