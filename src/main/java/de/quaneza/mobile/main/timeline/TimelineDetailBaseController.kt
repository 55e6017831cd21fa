/*
 * Builds a detail screen on the shared timeline_detail_controller layout. After the base view is
 * inflated, the subclass layout named by timelineLayoutRes is inflated into its timelineContainer.
 * onViewCreated then wires the toolbar title and back button and, when the arguments carry an
 * event id, marks that event read through the timeline interactor. The resulting subscription is
 * kept until onDestroyView disposes it.
 */
package de.quaneza.mobile.main.timeline

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import de.quaneza.mobile.R
import de.quaneza.mobile.data.timeline.MarkEventReadUseCase
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.widget.ViewModelController
import io.reactivex.disposables.Disposable

/**
 * Base implementation for controllers inflating `timeline_detail_controller`.
 * It let configure the layout to inflate children types
 */
abstract class TimelineDetailBaseController(args: Bundle? = null) :
  ViewModelController(args, R.layout.timeline_detail_controller) {

  /**
   * Each subclass supplies this layout, which is inflated into timelineContainer. It must be
   * readable when onCreateView runs.
   */
  abstract val timelineLayoutRes: Int

  /**
   * Stays null when no event id was passed. It is disposed in onDestroyView so the mark-as-read
   * result cannot arrive after the view is gone.
   */
  private var eventSubscription: Disposable? = null

  /**
   * Assigned in onViewCreated, so subclasses reading it earlier get an uninitialized-property
   * exception.
   */
  protected lateinit var toolbarTitle: TextView

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
    return super.onCreateView(inflater, container, savedViewState).apply {
      val timelineContainer: ViewGroup = findViewById(R.id.timelineContainer)
      inflater.inflate(timelineLayoutRes, timelineContainer, true)
    }
  }

  override fun onViewCreated(view: View, context: Context) {
    super.onViewCreated(view, context)

    with(view) {
      toolbarTitle = findViewById(R.id.toolbarTitle)

      findViewById<ImageView>(R.id.backButton).setOnClickListener {
        // Pops only when the router has a root, so a click on an empty router does nothing.
        if (getRouter().hasRootController()) {
          getRouter().popCurrentController()
        }
      }

      val eventId = args.getString(EXTRA_EVENT_ID)
      if (eventId != null) {
        eventSubscription = MarkEventReadUseCase(ServiceLocator2.provideTimelineInteractor())
          .markAsRead(eventId)
          .subscribe(::onLoadSuccess, ::onLoadError)
      }
    }
  }

  override fun onDestroyView(view: View) {
    super.onDestroyView(view)
    eventSubscription?.dispose()
  }

  private fun onLoadSuccess() {

  }

  private fun onLoadError(e: Throwable) {

  }

  protected companion object {

    /**
     * Argument key read in onViewCreated; when it is absent, the mark-as-read call is skipped
     * entirely.
     */
    const val EXTRA_EVENT_ID = "event_id"
  }
}
