/*
 * Opens timeline screens by pushing Conductor controllers onto the given router, using the same
 * change handler for push and pop. openEvent picks a controller from the entry's category and logs
 * a SelectContentEvent tagged with the source. openCheckups pushes the general checkup info
 * screen, then logs a checkup-list event and records an interaction. Both return without doing
 * anything when the router has no activity.
 */
package de.quaneza.mobile.main.timeline

import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.CheckupListEvent
import de.quaneza.mobile.analytics.events.SelectContentEvent
import de.quaneza.mobile.data.timeline.TimelineEventKind
import de.quaneza.mobile.data.timeline.TimelineEntry
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.healthcheckups.GeneralInfoController

/**
 * Creates timeline details controllers.
 */
class TimelineNavigator(
  private val router: Router,
  @SelectContentEvent.SourceAnnotation private val source: String,
  private val changeHandler: ControllerChangeHandler
) {

  /**
   * Passing sendEvent as false opens the entry without logging. The push always happens before the
   * optional log.
   */
  fun openEvent(event: TimelineEntry, sendEvent: Boolean = true) {
    // Without an attached activity there is no Context for colors or analytics, so nothing is
    // pushed or logged.
    val context = router.activity ?: return

    val category = event.displayCategory
    // The color is derived from displayCategory, while createController and the analytics event
    // use category. The color only reaches TimelineDetailController.
    val color = TimelineCategoryResources.getCategoryColor(context, category)
    push(createController(event, color))

    if (sendEvent) {
      AnalyticsTracker.getInstance(context).logEvent(SelectContentEvent(event.category, source))
    }
  }

  fun openCheckups() {
    val context = router.activity ?: return

    push(GeneralInfoController())

    AnalyticsTracker.getInstance(context).logEvent(CheckupListEvent("timeline"))
    ServiceLocator2.provideInteractionsRecorder().recordNext(R.string.inter_touch_timeline_open_checkups)
  }

  /**
   * The match is on the raw category id. Welcome and contract-start entries get their id, title,
   * description and date, and every other category gets a detail screen with only its id, color
   * and title.
   */
  fun createController(timelineEntry: TimelineEntry, categoryColor: Int): Controller {
    return when (timelineEntry.category) {
      TimelineEventKind.WELCOME.id -> TimelineWelcomeController(
        eventId = timelineEntry.id,
        description = timelineEntry.description,
        title = timelineEntry.title,
        date = timelineEntry.date
      )

      TimelineEventKind.CONTRACT_START.id -> TimelineContractStartController(
        eventId = timelineEntry.id,
        description = timelineEntry.description,
        title = timelineEntry.title,
        date = timelineEntry.date
      )

      else -> TimelineDetailController(
        timelineEntry.id,
        categoryColor,
        timelineEntry.title
      )
    }
  }

  private fun push(controller: Controller) {
    router.pushController(
      RouterTransaction.with(controller)
        .pushChangeHandler(changeHandler)
        .popChangeHandler(changeHandler)
    )
  }

}
