package de.quaneza.mobile.data.timeline

import de.quaneza.mobile.data.healthprompt.HealthPromptDismisser
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.session.SessionStore
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.subjects.BehaviorSubject

/**
 * The timeline tab: its items (health prompts, recommended check-ups and the events of the
 * selected profile), which actions the profile has (to-dos, check-ups), the number of open to-dos
 * and whether the winter snow is still to be shown.
 */
class TimelineViewModel(
    private val timelineItems: TimelineItemsUseCase,
    private val updateFilters: TimelineRefreshNotifier,
    private val availability: TimelineAvailabilityUseCase,
    private val dismissPrompts: HealthPromptDismisser,
    private val letItSnow: SessionStore,
    private val timelineInteractor: TodosCountUseCase
) : LegacyView {

    enum class LoadState {
        INITIAL, LOADING, SUCCESS, ERROR
    }

    /**
     * [events] keeps the last loaded items while a new load runs or fails. [hasMore] is true when
     * the snow is to be shown on top of the timeline.
     */
    class TimelineState(
        val state: LoadState,
        val events: List<TimelineItem> = emptyList(),
        val hasMore: Boolean = false
    )

    class AvailableActions(val todosAvailable: Boolean, val checkupsAvailable: Boolean)

    private val stateSubject = BehaviorSubject.createDefault(TimelineState(LoadState.INITIAL))
    private val actionsSubject = BehaviorSubject.create<AvailableActions>()

    private var loadDisposable: Disposable? = null
    private var refreshDisposable: Disposable? = null
    private val disposables = CompositeDisposable()

    @get:JvmName("getStateStream")
    val state: Observable<TimelineState>
        get() = stateSubject

    override fun getState(): Any? = stateSubject.value

    /**
     * Anything that is not a [TimelineState] is ignored.
     */
    override fun setState(state: Any?) {
        (state as? TimelineState)?.let { stateSubject.onNext(it) }
    }

    override fun refresh() {
        loadDisposable?.dispose()
        refreshDisposable?.dispose()
        disposables.clear()
    }

    /**
     * Loads the items, the available actions and the snow flag; [refresh] asks the server again
     * instead of using cached events.
     */
    fun load(refresh: Boolean) {
        loadDisposable?.dispose()
        val events = stateSubject.value?.events ?: emptyList()
        stateSubject.onNext(TimelineState(LoadState.LOADING, events))
        loadDisposable = Single.zip(
            timelineItems.getTimelineItems(refresh),
            letItSnow.observeActive().onErrorReturnItem(false),
            BiFunction { items: List<TimelineItem>, snow: Boolean -> TimelineState(LoadState.SUCCESS, items, snow) }
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ stateSubject.onNext(it) }, { error ->
                DebugLog.logException(error)
                stateSubject.onNext(TimelineState(LoadState.ERROR, events))
            })
        loadActions()
    }

    /**
     * Loads again whenever the events changed on the server.
     */
    fun start() {
        refreshDisposable?.dispose()
        refreshDisposable = updateFilters.observeRefresh()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ load(false) }, DebugLog::logException)
    }

    /**
     * The screen shows again: the open to-dos may have changed meanwhile.
     */
    fun onViewAttached() {
        timelineInteractor.refresh()
    }

    fun todosState(): Observable<AvailableActions> = actionsSubject

    fun getOpenTodos(): Observable<Int> =
        timelineInteractor.getOpenTodos().observeOn(AndroidSchedulers.mainThread())

    /**
     * The snow has been shown; it stays off from now on.
     */
    fun dismissFirstSnow() {
        val events = stateSubject.value?.events ?: emptyList()
        disposables.add(letItSnow.setActive(true)
            .subscribe({ stateSubject.onNext(TimelineState(LoadState.SUCCESS, events, false)) }, DebugLog::logException))
    }

    /**
     * Stores the prompt as dismissed and loads the items again without it.
     */
    fun dismissHealthPrompt(promptId: String) {
        disposables.add(dismissPrompts.dismiss(promptId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ load(false) }, DebugLog::logException))
    }

    private fun loadActions() {
        disposables.add(availability.getAvailability()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                actionsSubject.onNext(AvailableActions(result.isToDosAvailable, result.isCheckupsAvailable))
            }, DebugLog::logException))
    }
}
