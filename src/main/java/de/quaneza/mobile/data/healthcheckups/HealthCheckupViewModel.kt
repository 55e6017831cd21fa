/*
 * Drives a single checkup's detail screen with two RxJava streams. ViewState lives in a
 * BehaviorSubject, which replays the latest value and is read back by the actions. One-shot
 * Transitions go through a PublishSubject and are lost when nobody is subscribed. Adding or
 * deleting a performed checkup shows Loading and then reloads through loadCheckup. Every
 * subscription goes into one CompositeDisposable, which is cleared in onCleared.
 */
package de.quaneza.mobile.data.healthcheckups

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import de.quaneza.mobile.data.appointment.AppointmentAvailabilityChecker
import de.quaneza.mobile.data.profile.ProfileFetcher
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.data.util.logging.stateKey
import java.io.Serializable
import io.reactivex.subjects.PublishSubject
import io.reactivex.Single

class HealthCheckupViewModel(
    private val checkupId: String,
    private val getCheckupUseCase: GetCheckupUseCase,
    private val profileUseCase: ProfileFetcher,
    private val availabilityUseCase: AppointmentAvailabilityChecker,
    private val addPerformedCheckup: AddPerformedCheckup,
    private val deletePerformedCheckup: DeletePerformedCheckup,
    private val savedStateHandle: SavedStateHandle
) : ViewModel() {

    /**
     * requestDeleteConfirmation and checkAvailability read getValue() synchronously. createDefault
     * ensures there is always a value to read.
     */
    private val state: io.reactivex.subjects.BehaviorSubject<ViewState>
    val stateStream: io.reactivex.Observable<ViewState>

    /**
     * Has no replay, so an event emitted before the view subscribes is dropped.
     */
    private val transitions: PublishSubject<Transition>
    val transitionStream: io.reactivex.Observable<Transition>

    private val disposables = io.reactivex.disposables.CompositeDisposable()

    /**
     * Restores the last state under stateKey() and falls back to Idle. saveState writes under the
     * same key, so both must use one key.
     */
    init {
        @Suppress("ReplaceNullCheckWithElvisReturn")
        val savedState: ViewState? = savedStateHandle[stateKey()]

        @Suppress("CanBeVal")
        state = io.reactivex.subjects.BehaviorSubject.createDefault(savedState ?: ViewState.Idle)
        // Saving runs in doOnNext, so states are written only while stateStream has a subscriber,
        // and once per subscriber.
        stateStream = state.doOnNext(::saveState)

        @Suppress("CanBeVal")
        transitions = PublishSubject.create()
        transitionStream = transitions
    }

    private fun saveState(viewState: ViewState) {
        savedStateHandle[stateKey()] = viewState
    }

    fun closeScreen() {
        transitions.onNext(Transition.CloseScreen)
    }

    fun loadCheckup() {
        getCheckupUseCase
            .execute(checkupId)
            .doOnSubscribe {
                // Loading is emitted on subscription, before either fetch starts.
                state.onNext(ViewState.Loading)
            }
            .zipWith(profileUseCase.fetchProfile(fresh = false)) { checkup, profile ->
                Pair(checkup, profile)
            }
            .subscribe(
                { (checkup, profile) ->
                    val allowAddCheckup = !profile.isFreemium()
                    // Freemium profiles see the checkup but may not add performed entries.
                    state.onNext(ViewState.Loaded(checkup, allowAddCheckup))
                },
                {
                    // A failure of either the checkup fetch or the profile fetch ends here, since
                    // zip fails on the first error.
                    DebugLog.logException(it)
                    state.onNext(ViewState.Error)
                }
            )
            .addTo(disposables)
    }

    fun requestDeleteConfirmation() {
        val lastState = state.getValue()
        // Without a loaded checkup there is no id or name to show, so the request is silently
        // ignored.
        if (lastState !is ViewState.Loaded) {
            return
        }
        val checkupId = lastState.checkup.id
        val checkupName = lastState.checkup.name
        transitions.onNext(Transition.ShowDeleteConfirmation(checkupId, checkupName))
    }

    fun deleteCheckup(performedCheckup: PerformedCheckup) {
        // Only the performed checkup's id reaches the repository.
        val checkupsStub = deletePerformedCheckup.execute(performedCheckup)
        checkupsStub
            .doOnSubscribe {
                state.onNext(ViewState.Loading)
            }
            .subscribe(
                {
                    // Reloading emits Loading again and then a fresh Loaded, so the screen
                    // reflects the deletion.
                    loadCheckup()
                },
                {
                    state.onNext(ViewState.Error)
                }
            )
            .addTo(disposables)
    }

    fun addCheckupAt(millis: Long) {
        // millis is in epoch milliseconds. The checkup receiving the entry is the one
        // AddPerformedCheckup was built with.
        val checkupsStub = addPerformedCheckup.executeAt(millis)
        checkupsStub
            .doOnSubscribe {
                state.onNext(ViewState.Loading)
            }
            .subscribe(
                {
                    loadCheckup()
                },
                {
                    state.onNext(ViewState.Error)
                }
            )
            .addTo(disposables)
    }

    fun checkAvailability() {
        val availability = availabilityUseCase.observeAvailability()
        val profile = profileUseCase.fetchProfile()
        // The pair order is (profile id, availability flag), and it is destructured in that order
        // below.
        val stub1 = Single.zip(availability, profile) { isOt, prof -> Pair(prof.id, isOt) }
        stub1
            .flatMap { (profileId, isOt) ->
                val lastState = state.getValue()
                // Re-use already loaded info instead of refetching
                if (lastState !is ViewState.Loaded) {
                    val checkupStub = getCheckupUseCase.execute(checkupId)
                    checkupStub.map { Triple(profileId, isOt, it) }
                } else {
                    Single.just(Triple(profileId, isOt, lastState.checkup))
                }
            }
            .subscribe(
                { (profileId, isOt, checkup) ->
                    val checkupId = checkup.id
                    val checkupName = checkup.name
                    // This may be null, and NavigateToBooking accepts it as nullable.
                    val appointmentBookingInfo = checkup.appointmentBookingInfo
                    if (isOt) {
                        transitions.onNext(
                            Transition.NavigateToBooking(checkupId, checkupName, appointmentBookingInfo, profileId)
                        )
                    } else {
                        transitions.onNext(Transition.ShowUnavailable(checkupName))
                    }
                },
                {
                    DebugLog.logException(it)
                    // An error here replaces any Loaded state with Error, even though only
                    // navigation was attempted.
                    state.onNext(ViewState.Error)
                }
            )
            .addTo(disposables)
    }

    override fun onCleared() {
        // Disposes every pending subscription, so no callback updates state after the ViewModel is
        // gone.
        disposables.clear()
    }

    /**
     * Serializable lets SavedStateHandle store it. The private constructor limits states to the
     * four nested kinds, and only Loaded can allow adding.
     */
    abstract class ViewState private constructor(val allowAddCheckup: Boolean) : Serializable {

        object Idle : ViewState(allowAddCheckup = false)

        object Loading : ViewState(allowAddCheckup = false)

        object Error : ViewState(allowAddCheckup = false)

        class Loaded(val checkup: HealthCheckup, allowAddCheckup: Boolean) : ViewState(allowAddCheckup)
    }

    /**
     * The private constructor limits transitions to the nested kinds listed here.
     */
    abstract class Transition private constructor() {

        object CloseScreen : Transition()

        class NavigateToBooking(
            val checkupId: String,
            val checkupName: String,
            val appointmentBookingInfo: AppointmentBookingInfo?,
            val profileId: String
        ) : Transition()

        class ShowDeleteConfirmation(val id: String, val name: String) : Transition()

        class ShowUnavailable(val checkupName: String?) : Transition()
    }
}
