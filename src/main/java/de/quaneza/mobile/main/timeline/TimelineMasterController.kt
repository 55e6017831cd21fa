package de.quaneza.mobile.main.timeline

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.events.TimelineSearchEventsEvent
import de.quaneza.mobile.analytics.events.TodosListEvent
import de.quaneza.mobile.data.timeline.TimelineEntry
import de.quaneza.mobile.data.timeline.TimelineItem
import de.quaneza.mobile.data.timeline.TimelineViewModel
import de.quaneza.mobile.data.timeline.TimelineViewModel.AvailableActions
import de.quaneza.mobile.data.timeline.TimelineViewModel.LoadState
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.di.ServiceLocator3
import de.quaneza.mobile.hint.HintQueue
import de.quaneza.mobile.main.BaseScreenController
import de.quaneza.mobile.main.LoginBannerController
import de.quaneza.mobile.main.MainActivity
import de.quaneza.mobile.support.AnimationDurations
import de.quaneza.mobile.support.Navigator
import de.quaneza.mobile.support.StickyHeaderDecoration
import de.quaneza.mobile.support.TransitionChangeHandler
import de.quaneza.mobile.dates.RelativeDateFormatter
import de.quaneza.mobile.dates.TodayYesterdayTexts
import de.quaneza.mobile.deeplink.DeepLink
import de.quaneza.mobile.deeplinks.util.controllerContext
import de.quaneza.mobile.deeplinks.util.makeInvisible
import de.quaneza.mobile.deeplinks.util.sendEvent
import de.quaneza.mobile.deeplinks.util.setVisible
import de.quaneza.mobile.widget.MessageView
import de.quaneza.ui.toolbar.OttoToolbar
import io.reactivex.disposables.Disposable

class TimelineMasterController(
        deepLink: DeepLink? = null
) : BaseScreenController(), ControllerChangeHandler.ControllerChangeListener {

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var timelineToolbar: OttoToolbar
    private lateinit var eventList: RecyclerView
    private lateinit var emptyMessageContainer: ViewGroup
    private lateinit var detailContainer: ViewGroup
    private lateinit var errorMessage: MessageView
    private lateinit var unreadTodosIndicator: View
    private lateinit var todosContainer: View

    /**
     * Replaced on each onViewReady; observeState disposes the previous value before subscribing
     * again.
     */
    private var stateSubscription: Disposable? = null
    private var todoStateSubscription: Disposable? = null

    private lateinit var detailRouter: Router

    private lateinit var eventsAdapter: TimelineAdapter

    private val screenName: String = "timeline"

    /**
     * Assigned in onViewReady because the banner view only exists once the view is created; it is
     * created again for every new view.
     */
    private lateinit var loginBannerPresenter: LoginBannerController
    /**
     * Built on first access, which needs controllerContext to be non-null at that moment.
     */
    private val timelineViewModel by lazy { ServiceLocator3.timelineViewModel(controllerContext!!) }
    private val activeProfile by lazy { ServiceLocator3.profileSelectionViewModel() }

    private val ctaPrompt = HintQueue().apply {
        enqueue(0, ServiceLocator2.provideAnalyticsService().getHint("cta_button"))
    }

    /**
     * Reads detailRouter on first access, so it must not be touched before setupContent has
     * assigned the router.
     */
    private val detailNavigator by lazy { TimelineNavigator(detailRouter, "timeline", FadeChangeHandler()) }

    /**
     * Re-runs updateDetailVisibility on every layout pass of the bottom navigation. It is added in
     * onViewReady and removed in onDestroyView, and the two calls must stay paired.
     */
    private val layoutChangeListener =
            View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> updateDetailVisibility() }

    /**
     * Pending deep-link targets: pendingAction is consumed by handleLoad and pendingEventId by
     * showPendingEvent, and while either is set showCtaIfIdle shows no prompt.
     */
    private var pendingAction: String? = null
    private var pendingEventId: String? = null

    init {
        // A deep link either opens the checkups or a single timeline event
        if (deepLink != null) {
            if (deepLink.action == "checkups") {
                pendingAction = "checkups"
            } else {
                // eventId may itself be null, in which case no event is waiting.
                pendingEventId = deepLink.eventId
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.timeline_master_controller, container, false)
    }

    override fun onViewReady(view: View, context: Context) {
        super.onViewReady(view, context)

        // The lateinit views are bound first because setupContent, observeState and observeTodos
        // all read them.
        swipeRefresh = view.findViewById(R.id.swipeRefresh)
        timelineToolbar = view.findViewById(R.id.timelineToolbar)
        eventList = view.findViewById(R.id.eventList)
        emptyMessageContainer = view.findViewById(R.id.emptyMessage)
        detailContainer = view.findViewById(R.id.detailContainer)
        errorMessage = view.findViewById(R.id.errorMessage)
        loginBannerPresenter =
                LoginBannerController(view.findViewById<MessageView>(R.id.loginBanner), disposables)

        setupContent(context)
        observeState()
        observeTodos()

        updateDetailVisibility()
        getPresenter()?.getBottomNavigationView()?.addOnLayoutChangeListener(layoutChangeListener)

        // Passes true only when a deep-linked event is waiting to be opened.
        timelineViewModel.load(pendingEventId != null)
        timelineViewModel.start()
        // skip(1) drops the first emitted selection, so only selections emitted after it trigger a
        // forced reload.
        activeProfile.observeSelection().skip(1)
                .subscribe(
                        // next
                        { _ -> timelineViewModel.load(true) },
                        // error
                        { })
                .addTo(disposables)
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        timelineViewModel.onViewAttached()
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)

        // Both subscriptions are created again in onViewReady, so they are released here
        // together with the views they write to.
        stateSubscription?.dispose()
        todoStateSubscription?.dispose()

        getPresenter()?.getBottomNavigationView()?.removeOnLayoutChangeListener(layoutChangeListener)
    }

    override fun createViewModels(): List<LegacyView> = listOf(timelineViewModel)

    override fun getToolbar() = timelineToolbar

    override val routeName: String? get() = screenName

    override fun onChangeCompleted(
            to: Controller?,
            from: Controller?,
            isPush: Boolean,
            container: ViewGroup,
            handler: ControllerChangeHandler
    ) {
        // True while a detail controller is shown in the child router.
        val shouldReactivateTimeline = detailRouter.hasRootController()
        updateDetailVisibility()
        if (!shouldReactivateTimeline) {
            // A detail (the search) may have taken the toolbar's title and menu: both come back.
            timelineToolbar.setTitle(container.context.getString(R.string.Timeline_Title))
            timelineToolbar.setMenu(todosContainer.parent as View)
            navigateToStart()
        }
    }

    override fun onChangeStarted(
            to: Controller?,
            from: Controller?,
            isPush: Boolean,
            container: ViewGroup,
            handler: ControllerChangeHandler
    ) {
        // A pop that leaves no controller in the detail router means the list is visible again, so
        // the timeline is reloaded.
        if (!isPush && to == null) {
            timelineViewModel.load(false)
        }
    }

    override fun onActivityResumed(callingActivity: Activity) {
        // Returning to the app counts as a visit to the start screen only when no detail covers
        // the list.
        if (!detailRouter.hasRootController()) navigateToStart()
    }

    override fun navigateToStart() {
        super.navigateToStart()
        ServiceLocator2.provideInteractionsRecorder().recordNext(R.string.inter_view_timeline_master)
    }

    private fun observeState() {
        stateSubscription?.dispose()
        stateSubscription =
                timelineViewModel.state.subscribe { state ->
                    val timelineState = state.state
                    val timelineEvents = state.events
                    // The spinner follows the load state, so it stops on both SUCCESS and ERROR.
                    swipeRefresh.isRefreshing = timelineState == LoadState.LOADING

                    if (timelineState == LoadState.ERROR) {
                        // On error the events that came with the state are still shown, and the
                        // retry action forces a reload.
                        eventsAdapter.setItems(timelineEvents)
                        errorMessage.showMessageResWithListener(R.string.App_Error) {
                            timelineViewModel.load(true)
                        }
                    } else {
                        errorMessage.collapse()
                    }

                    if (timelineState == LoadState.SUCCESS) {
                        loginBannerPresenter.dispose()
                        eventsAdapter.setItems(timelineEvents)
                        // Runs on every SUCCESS, but does nothing once pendingEventId has been
                        // cleared.
                        showPendingEvent(timelineEvents)
                        // hasMore dismisses the overlay and the first-snow state, but only inside
                        // a MainActivity and only when isBeingDestroyed() is false.
                        if (state.hasMore) {
                            val activity = activity
                            if (activity is MainActivity && !isBeingDestroyed()) {
                                activity.dismissOverlay()
                                timelineViewModel.dismissFirstSnow()
                            }
                        }
                    }
                }

        // Bound after the state subscription exists.
        loginBannerPresenter.bind()

        // Held in disposables rather than stateSubscription, so onDestroyView does not dispose it. The
        // indicator shows for any count above zero.
        timelineViewModel
                .getOpenTodos().subscribe { todosCount -> unreadTodosIndicator.setVisible(todosCount > 0) }
                .addTo(disposables)
    }

    private fun observeTodos() {
        todoStateSubscription =
                timelineViewModel.todosState().subscribe(::onTodosState, DebugLog::logException)
    }

    private fun onTodosState(actions: AvailableActions) {
        todosContainer.setVisible(actions.todosAvailable)
        if (actions.todosAvailable) {
            ctaPrompt.enqueue(1, ServiceLocator2.provideAnalyticsService().getHint("todo_button"))
        }
        showCtaIfIdle()
        // handleLoad clears pendingAction either way, so a checkups deep link is acted on at most
        // once.
        if (actions.checkupsAvailable) handleLoad()
    }

    private fun setupToolbarMenu() {
        if (timelineToolbar.menu == null) {
            val inflater = LayoutInflater.from(controllerContext)
            val menu = inflater.inflate(R.layout.timeline_toolbar_menu, timelineToolbar, false)
            todosContainer = menu.findViewById<View>(R.id.todo_container)
            todosContainer.makeInvisible()
            unreadTodosIndicator = menu.findViewById(R.id.todo_unread_indicator)
            todosContainer.setOnClickListener { clicked ->
                sendEvent(TodosListEvent("todo_entry"))
                Navigator.openTodoList(clicked.context, null)
            }
            menu.findViewById<View>(R.id.search).setOnClickListener {
                sendEvent(TimelineSearchEventsEvent())
                // The search screen opens as a detail, with transitions built from the tapped
                // search view.
                pushWithTransitions(TimelineFragment(), it)
            }
            timelineToolbar.setMenu(menu)
        }
    }

    private fun updateDetailVisibility() {
        val isDetail = detailRouter.hasRootController()

        val navView = getPresenter()?.getBottomNavigationView()
        if (navView != null) {
            // The bottom navigation waits three quarters of the default duration; for example, a
            // default of 400 ms gives 300 ms.
            val duration = (AnimationDurations.defaultDuration(navView.context) * 0.75f).toLong()
            navView
                    .animate()
                    .setDuration(duration)
                    .withEndAction { applyVisibility(navView, isDetail) }
                    .start()
        }

        // Disable the toolbar menu while a detail is shown
        getToolbar().menu?.isEnabled = !isDetail
    }

    /**
     * The bottom navigation is hidden while a detail is shown and visible otherwise.
     */
    private fun applyVisibility(navView: View, isDetail: Boolean) {
        navView.setVisible(!isDetail)
    }

    private fun setupContent(context: Context) {
        swipeRefresh.setColorSchemeResources(R.color.quaneza)
        swipeRefresh.setOnRefreshListener { timelineViewModel.load(true) }

        timelineToolbar.setTitle(context.getString(R.string.Timeline_Title))

        val dateFormatter = RelativeDateFormatter.relativeDayWithDate(
                TodayYesterdayTexts(
                        context
                ), ServiceLocator2.provideLanguageSettings(context), false
        )
        val timeFormatter = RelativeDateFormatter.time(
                context,
                ServiceLocator2.provideLanguageSettings(context)
        )
        // The three callbacks open an event as a detail, dismiss a health prompt in the view
        // model, and open the checkups detail.
        eventsAdapter = TimelineAdapter(
                context,
                dateFormatter,
                timeFormatter,
                { event -> detailNavigator.openEvent(event) },
                { promptId -> timelineViewModel.dismissHealthPrompt(promptId) },
                { detailNavigator.openCheckups() }
        )
        eventList.adapter = eventsAdapter
        eventList.layoutManager = LinearLayoutManager(context)
        eventList.addItemDecoration(StickyHeaderDecoration())

        eventsAdapter.registerAdapterDataObserver(object :
                RecyclerView.AdapterDataObserver() {
            // Only onChanged is overridden, so the empty message is updated on full data-set
            // changes, not on range notifications.
            override fun onChanged() {
                emptyMessageContainer.setVisible(eventsAdapter.itemCount == 0)
            }
        })

        // A child router hosted in detailContainer; setPopsLastView(true) lets its root controller
        // be popped, and registering this controller as change listener drives onChangeStarted and
        // onChangeCompleted.
        detailRouter = getChildRouter(detailContainer).apply {
            setPopsLastView(true)
            addChangeListener(this@TimelineMasterController)
        }

        setupToolbarMenu()
    }

    override fun setupViews() {
        // Scrolls the list back to the first item.
        eventList.smoothScrollToPosition(0)
    }

    private fun showPendingEvent(events: List<TimelineItem>) {
        if (pendingEventId != null) {
            // Only TYPE_EVENT items are cast to TimelineEntry, and the first whose id equals
            // pendingEventId is picked.
            val eventId = events
                    .filter { event -> event.type == TimelineItem.TimelineItemType.TYPE_EVENT }
                    .map { event -> event as TimelineEntry }
                    .firstOrNull { event -> event.id == pendingEventId }

            // Cleared before the lookup result is used, so an id not found in this load is not
            // looked for in later loads.
            pendingEventId = null

            eventId?.let { entry ->
                val categoryColor =
                        TimelineCategoryResources.getCategoryColor(
                                activity,
                                entry.displayCategory
                        )
                // Opened with the default fade handlers, replacing any detail already shown.
                pushControllerWithHandlers(detailNavigator.createController(entry, categoryColor))
            }
        }
    }

    private fun handleLoad() {
        if (pendingAction == "checkups") {
            detailNavigator.openCheckups()
        }
        pendingAction = null
    }

    private fun pushWithTransitions(controller: Controller, itemView: View) {
        // Push and pop both get a transition built from the same view.
        val pushHandler = TransitionChangeHandler.fromView(activity, itemView)
        val popHandler = TransitionChangeHandler.fromView(activity, itemView)
        pushControllerWithHandlers(controller, pushHandler, popHandler)
    }

    private fun pushControllerWithHandlers(
            controller: Controller?,
            pushHandler: ControllerChangeHandler = FadeChangeHandler(),
            popHandler: ControllerChangeHandler = FadeChangeHandler()
    ) {
        // The detail gets this controller as its target controller.
        controller?.targetController = this
        // setRoot replaces the router's whole stack, so at most one detail is shown at a time.
        detailRouter.setRoot(
                RouterTransaction.with(controller!!).pushChangeHandler(pushHandler).popChangeHandler(popHandler)
        )
    }

    private fun showCtaIfIdle() {
        // No prompt is shown while a detail covers the list or a deep link is still pending.
        if (detailRouter.hasRootController()) return
        if (pendingAction == null && pendingEventId == null) {
            ctaPrompt.showIfNeeded(getParentController()!!)
        }
    }

    private companion object {
        const val MODE_NONE = 0
        const val MODE_DETAIL = 1
    }
}
