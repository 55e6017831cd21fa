/*
 * Keeps the load state of one timeline event and turns user actions into one-off navigation
 * transitions. loadEvent publishes LOADING, then SUCCESS with the fetched event or ERROR. Each
 * action reads the event from the latest state and either emits a Transition or publishes ERROR
 * when the event or a field it needs is missing. The state subject starts at INITIAL, so
 * requireValue always finds a value. All subscriptions are collected and disposed in onCleared.
 */
package de.quaneza.mobile.data.timeline

import androidx.lifecycle.ViewModel
import de.quaneza.mobile.core.Schedulers
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.data.util.logging.requireValue
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.io.Serializable
import java.util.Date

class EventViewModel(private val eventId: String,
                     private val timelineEventUseCase: TimelineEventUseCase,
                     private val markAsReadTimelineEventUseCase: MarkEventReadUseCase,
                     schedulersTransformer: Schedulers) : ViewModel() {

    /**
     * A BehaviorSubject replays the latest StateResult to every new subscriber, so a recreated
     * screen gets the current state at once.
     */
    private val _state = BehaviorSubject.createDefault<StateResult>(StateResult(State.INITIAL))
    private val transitionSubject = PublishSubject.create<Transition>()
    private val disposables = CompositeDisposable()

    /**
     * State values reach observers through the transformer's singleScheduler, but transitions get
     * no such transform and are emitted on the thread that calls the action.
     */
    private val stateStream: Observable<StateResult> =
        _state.compose(schedulersTransformer.singleScheduler())

    fun getState(): Observable<StateResult> = stateStream

    /**
     * PublishSubject keeps nothing, so a transition emitted while no one subscribes is lost.
     */
    fun getTransitions(): Observable<Transition> = transitionSubject

    /**
     * The default argument carries over the event of the current state, so LOADING or ERROR set
     * after a successful load still holds the loaded event.
     */
    private fun setState(state: State, event: TimelineEvent? = _state.requireValue().event) {
        _state.onNext(StateResult(state, event))
    }

    private fun onLoadSuccess(event: TimelineEvent) {
        setState(State.SUCCESS, event)
    }

    private fun onLoadError(e: Throwable) {
        DebugLog.logException(e)
        setState(State.ERROR)
    }

    private fun onMarkedAsRead() {
    }

    private fun logError(e: Throwable) {
        DebugLog.logException(e)
    }

    override fun onCleared() {
        super.onCleared()
        disposables.dispose()
    }

    fun loadEvent(refresh: Boolean) {
        // LOADING is published before the fetch starts; with refresh the previously loaded event
        // stays in the state until the result arrives.
        setState(State.LOADING)
        timelineEventUseCase.fetchEvent(eventId, refresh)
            .subscribe(::onLoadSuccess, ::onLoadError)
            .addTo(disposables)
    }

    fun markAsRead() {
        markAsReadTimelineEventUseCase.markAsRead(eventId)
            .subscribe(::onMarkedAsRead, ::logError)
            .addTo(disposables)
    }

    fun addToCalendar() {
        val event = _state.requireValue().event
        if (event == null) {
            setState(State.ERROR)
            return
        }
        // Inside run, this is the start time in epoch milliseconds, and the end is one hour later;
        // for example, start 1,000 gives end 3,601,000. The address passed is the inline string,
        // not addressValue.
        event.date.time.run {
            transitionSubject.onNext(CalendarTransition(event.description, event.address, this,
                // One hour
                this + (60 * 60 * 1000)))
        }
    }

    /**
     * Requires both a loaded event and a contact; if either is missing, ERROR is set and no
     * transition is emitted.
     */
    fun callContact() {
        val event = _state.requireValue().event
        if (event == null) {
            setState(State.ERROR)
            return
        }
        val contact = event.contact
        if (contact == null) {
            setState(State.ERROR)
            return
        }
        transitionSubject.onNext(PhoneTransition(contact.phone))
    }

    fun showDate() {
        val event = _state.requireValue().event
        if (event == null) {
            setState(State.ERROR)
            return
        }
        transitionSubject.onNext(ShowDateTransition(event.date))
    }

    /**
     * Requires both a loaded event and a location; the event description goes along as the label.
     */
    fun showLocation() {
        val event = _state.requireValue().event
        if (event == null) {
            setState(State.ERROR)
            return
        }
        val location = event.location
        if (location == null) {
            setState(State.ERROR)
            return
        }
        transitionSubject.onNext(LocationTransition(location, event.description))
    }

    fun sendEmail() {
        val event = _state.requireValue().event
        if (event == null) {
            setState(State.ERROR)
            return
        }
        val contact = event.contact
        if (contact == null) {
            setState(State.ERROR)
            return
        }
        transitionSubject.onNext(EmailTransition(contact.email))
    }

    enum class State {
        INITIAL, LOADING, SUCCESS, ERROR
    }

    /**
     * Pairs the state with the event it applies to; the event is null until the first successful
     * load.
     */
    class StateResult(val state: State, val event: TimelineEvent? = null) : Serializable
    sealed class Transition
    /**
     * Show the date of the event.
     */
    class ShowDateTransition(val eventDate: Date) : Transition(), Serializable
    class CalendarTransition(val description: String?, val address: String?, val start: Long,
                             val end: Long) : Transition(), Serializable
    class PhoneTransition(val phone: String) : Transition(), Serializable
    class EmailTransition(val email: String) : Transition(), Serializable
    class LocationTransition(val location: Location, val description: String?)
        : Transition(), Serializable
}
