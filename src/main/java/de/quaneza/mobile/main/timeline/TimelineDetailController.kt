/*
 * Shows one timeline event as a map with a three-phase bottom sheet, whose root is
 * TimelineDetailBottomSheet hosted in a child router. onCreateView creates the MapView, and
 * onAttach, onDetach and onDestroyView forward resume, pause and destroy to it, so the map follows
 * the controller's lifecycle. onViewCreated subscribes to the event view model's state before
 * calling loadEvent. A SUCCESS state with an event shows or hides the map, adjusts the sheet
 * behavior and marks the event read. A separate documents view model is built lazily and
 * registered through createViewModels.
 */
package de.quaneza.mobile.main.timeline

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import com.bluelinelabs.conductor.RouterTransaction
import de.quaneza.mobile.R
import de.quaneza.mobile.core.DefaultSchedulers
import de.quaneza.mobile.pin2.FeatureFlags
import de.quaneza.mobile.data.documents.DocumentChangeNotifier
import de.quaneza.mobile.data.documents.DocumentItemsFactory
import de.quaneza.mobile.data.documents.DocumentListLoader
import de.quaneza.mobile.data.documents.DocumentListViewModel
import de.quaneza.mobile.data.documents.PaidChangeObserver
import de.quaneza.mobile.data.documents.payment.PayableDocumentMapper
import de.quaneza.mobile.data.documents.payment.PaymentProvidersUseCase
import de.quaneza.mobile.data.documents.payment.PaymentVerifierUseCase
import de.quaneza.mobile.data.documents.payment.SupportsPaymentUseCase
import de.quaneza.mobile.data.profile.InteractorProfileSource
import de.quaneza.mobile.data.timeline.EventViewModel
import de.quaneza.mobile.data.timeline.TimelineEvent
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.di.ServiceLocator
import de.quaneza.mobile.di.ServiceLocator3
import de.quaneza.mobile.main.documents.payment.BankVerifier
import de.quaneza.mobile.support.BundleBuilder
import de.quaneza.mobile.deeplinks.util.viewModelFor
import de.quaneza.mobile.deeplinks.util.setVisible
import de.quaneza.mobile.widget.ViewModelController
import de.quaneza.mobile.widget.behavior.ThreePhaseBottomSheetBehavior

class TimelineDetailController(args: Bundle? = null) :
  ViewModelController(args, R.layout.timeline_detail_main_controller) {

  /**
   * Packs the event id, color and title into the argument bundle under the companion keys.
   */
  constructor(eventId: String, @ColorInt color: Int, title: String) : this(
    BundleBuilder()
      .putString(EXTRA_EVENT_ID, eventId)
      .putInt(EXTRA_COLOR, color)
      .putString(EXTRA_TITLE, title)
      .bundle
  )

  override val trackingName = "timeline_detail"

  /**
   * Built on first access, which happens at the latest when viewModels is read. The activity cast
   * allows null, so a detached controller passes null to providePaymentRepository.
   */
  internal val documentsViewModel by lazy {
    val profileSource =
      InteractorProfileSource(ServiceLocator2.provideProfileInteractor())
    // The !! turns a missing application context into a NullPointerException, so the first access
    // must happen while the controller is attached.
    val verifier = PaymentVerifierUseCase(BankVerifier(getApplicationContext()!!, ServiceLocator2.provideGiniHealth()))
    // This single instance is shared by the loader's payment providers use case and by the view
    // model itself.
    val supportedProviders =
      SupportsPaymentUseCase(profileSource, verifier, FeatureFlags, DefaultSchedulers())
    val locator = ServiceLocator()
    DocumentListViewModel(
      DocumentListLoader(
        null,
        locator,
        PaymentProvidersUseCase(
          supportedProviders,
          ServiceLocator2.providePaymentRepository(activity as AppCompatActivity?)
        ),
        DocumentItemsFactory(),
        PayableDocumentMapper()
      ),
      PaidChangeObserver(ServiceLocator2.provideDocumentsInteractor()),
      DocumentChangeNotifier(ServiceLocator2.provideDocumentsInteractor(), ServiceLocator2.getNotificationScheduler()),
      supportedProviders,
      DefaultSchedulers()
    )
  }

  override fun createViewModels(): List<LegacyView> =
    listOf(documentsViewModel)

  /**
   * Assigned in onCreateView; the attach, detach and destroy callbacks rely on the view having
   * been created first.
   */
  private lateinit var mapView: MapView
  private lateinit var eventScrollView: NestedScrollView

  /**
   * The event id comes from the arguments; Bundle.getString returns the given default when the key
   * is absent.
   */
  val eventViewModel: EventViewModel by viewModelFor {
    ServiceLocator3.timelineDetailViewModelFactory(
      getArgs().getString(EXTRA_EVENT_ID, "")
    )
  }

  override fun onViewCreated(view: View, context: Context) {
    super.onViewCreated(view, context)

    with(view) {
      eventScrollView = findViewById(R.id.eventScrollView)
      val backButton = findViewById<ImageView>(R.id.eventBackButton)
      val bottomSheetContainer = findViewById<ViewGroup>(R.id.eventBottomSheetContainer)

      backButton.setOnClickListener { onBackClicked(it) }

      // Subscribes before loadEvent is called below, so the view is already listening when the
      // load's states arrive. The subscription is disposed with the view through
      // destroyViewDisposables.
      observeEvent()

      getChildRouter(bottomSheetContainer).apply {
        // After a view is recreated, the child router can already hold a restored sheet. Calling
        // setRoot again would replace it with a fresh one.
        if (!hasRootController()) {
          setRoot(RouterTransaction.with(TimelineDetailBottomSheet()))
        }
      }

      eventViewModel.loadEvent(false)
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
    return super.onCreateView(inflater, container, savedViewState).apply {
      mapView = findViewById<MapView>(R.id.map).apply {
        // The map is created with the controller's argument bundle passed in the saved-state
        // parameter.
        onCreate(args)
      }
    }
  }

  override fun onAttach(view: View) {
    super.onAttach(view)
    mapView.onResume()
  }

  override fun onDetach(view: View) {
    super.onDetach(view)
    mapView.onPause()
  }

  override fun onDestroyView(view: View) {
    // Destroys the map before the superclass tears down the view, whereas attach and detach call
    // the superclass first.
    mapView.onDestroy()
    super.onDestroyView(view)
  }

  private fun observeEvent() {
    eventViewModel.getState()
      .subscribe(::onEventStateChanged)
      .addTo(destroyViewDisposables)
  }

  private fun onEventStateChanged(state: EventViewModel.StateResult) {
    when (state.state) {
      // Only SUCCESS leads to any work; every other state is ignored.
      EventViewModel.State.SUCCESS -> onLoadSuccess(state.event)
      else -> Unit
    }
  }

  private fun onLoadSuccess(event: TimelineEvent?) {
    // A SUCCESS state without an event changes nothing and does not mark anything read.
    if (event == null) return

    val hasLocation = event.location != null
    mapView.setVisible(hasLocation)

    // Both casts assume eventScrollView sits in a CoordinatorLayout with a
    // ThreePhaseBottomSheetBehavior; any other setup throws ClassCastException.
    val bottomSheetBehavior = (eventScrollView.layoutParams as CoordinatorLayout.LayoutParams)
      .behavior as ThreePhaseBottomSheetBehavior<*>

    if (hasLocation) {
      mapView.setEvent(event)

      // Applied after a short delay
      eventScrollView.postDelayed(
        {
          // The controller may have detached during the delay; in that case the behavior is left
          // untouched.
          if (!isAttached()) {
            return@postDelayed
          }
          bottomSheetBehavior.setHideable(true)
        },
        POST_DELAY_MS
      )
    } else {
      // Without a location the map is hidden, and the sheet state is set directly instead of
      // making the sheet hideable.
      bottomSheetBehavior.setState(4)
    }

    // Runs in both branches, once for each SUCCESS state with an event, so a repeated SUCCESS
    // emission marks the event read again.
    eventViewModel.markAsRead()
  }

  private fun onBackClicked(view: View) {
    // Same guard as the base controller: with no root in the router, the click does nothing.
    if (getRouter().hasRootController()) {
      getRouter().popCurrentController()
    }
  }

  private companion object {
    @Deprecated("")
    private const val EXTRA_EVENT_ID = "event_id"

    @Deprecated("")
    private const val EXTRA_COLOR = "color"

    @Deprecated("")
    private const val EXTRA_TITLE = "title"

    /**
     * Delay in milliseconds before the sheet becomes hideable, for example 100 ms after an event
     * with a location loads.
     */
    @Deprecated("")
    private const val POST_DELAY_MS = 100L
  }
}
