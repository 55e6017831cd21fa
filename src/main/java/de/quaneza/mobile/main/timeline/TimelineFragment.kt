/*
 * A search screen for timeline entries built on SearchController, typed over TimelineEntry and
 * SearchResult. The view model comes from ServiceLocator3, showResults pushes results into a
 * TimelineSearchAdapter, and tapping a result opens the event through a TimelineNavigator on the
 * parent controller's router. The adapter is built the first time createResultsAdapter runs and is
 * reused after that.
 */
package de.quaneza.mobile.main.timeline

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import de.quaneza.mobile.R
import de.quaneza.mobile.data.timeline.TimelineEntry
import de.quaneza.mobile.data.timeline.TimelineSearch.SearchResult
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.di.ServiceLocator3
import de.quaneza.mobile.main.profile.SearchController
import de.quaneza.mobile.main.timeline.TimelineAdapter.TimelineClickListener
import de.quaneza.mobile.search.SearchViewModel
import de.quaneza.mobile.support.SearchHighlighter
import de.quaneza.mobile.support.SlideTransition
import de.quaneza.mobile.dates.RelativeDateFormatter
import de.quaneza.mobile.dates.TodayYesterdayTexts
import de.quaneza.mobile.deeplinks.util.controllerContext
import de.quaneza.mobile.deeplinks.util.getThemeColor
import de.quaneza.mobile.deeplinks.util.viewModelFor

class TimelineFragment(
  args: Bundle? = null
) : SearchController<TimelineEntry, SearchResult>(args) {

  /**
   * showResults needs createResultsAdapter to have run first; reading this lateinit property
   * before that throws.
   */
  private lateinit var adapter: TimelineSearchAdapter

  override val trackingName = "timeline_event_search"

  /**
   * The top margin is taken from the toolbar's bottom edge. It falls back to 0 without an owner
   * screen or toolbar, and layout params that are not margin params are left unchanged.
   */
  override fun onViewCreated(view: View, context: Context) {
    super.onViewCreated(view, context)
    // The results cover the timeline below its toolbar, which holds the search field.
    view.setBackgroundResource(R.color.background)
    (view.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = getOwnerScreen()?.getToolbar()?.bottom ?: 0
  }

  override fun showResults(result: List<SearchResult>) {
    adapter.setItems(result)
  }

  override fun createResultsAdapter(): TimelineSearchAdapter {
    // Repeated calls return the same adapter, so the formatters and highlighter are built once per
    // fragment instance.
    if (this::adapter.isInitialized) return adapter

    // The controller must be attached here, since a null controllerContext makes the !! throw.
    val context = controllerContext!!
    val relativeDateFormatter = RelativeDateFormatter.relativeDayWithDate(
      context.let(::TodayYesterdayTexts),
      ServiceLocator2.provideLanguageSettings(context),
      false
    )
    val timeFormatter = RelativeDateFormatter.time(context, ServiceLocator2.provideLanguageSettings(context))
    val clickListener = TimelineClickListener { event -> navigator.openEvent(event) }
    // Matches are highlighted in the theme's link text color.
    val highlighter = SearchHighlighter(context.getThemeColor(android.R.attr.textColorLink))

    adapter = TimelineSearchAdapter(relativeDateFormatter, timeFormatter, clickListener, highlighter)
    return adapter
  }

  /**
   * The view model is built on first access from this controller and its context.
   */
  override val viewModel by viewModelFor<SearchViewModel<TimelineEntry, SearchResult>> {
    ServiceLocator3.timelineViewModelFactory(this, controllerContext!!)
  }

  /**
   * The navigator is created on the first result click, when parentController and its router must
   * already exist. It tags analytics with "timeline_search" and uses one SlideTransition for both
   * push and pop.
   */
  private val navigator by lazy {
    TimelineNavigator(parentController?.router!!, "timeline_search", SlideTransition())
  }

}
