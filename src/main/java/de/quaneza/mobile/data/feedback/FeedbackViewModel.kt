/*
 * Keeps the feedback screen's state in a BehaviorSubject and sends one-off events through a
 * PublishSubject. onInputChanged sets the validity flag. submitFeedback moves the state to LOADING
 * and then to SUCCESS or ERROR. getState and setState let LegacyView save and restore the state.
 */
package de.quaneza.mobile.data.feedback

import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.requireValue

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

import java.io.Serializable

class FeedbackViewModel(
    private val interactor: FeedbackInteractor
) : LegacyView {

    private val stateSubject = BehaviorSubject.createDefault(FeedbackState(State.INITIAL, false))
    private val eventSubject = PublishSubject.create<ViewEvent>()

    /**
     * Only one request is held at a time, and a new submit or a refresh disposes the earlier one
     * so its callbacks never run.
     */
    private var pendingRequest: Disposable? = null

    val states: Observable<FeedbackState> = stateSubject
    val events: Observable<ViewEvent> = eventSubject

    enum class State {
        INITIAL, LOADING, SUCCESS, ERROR
    }

    enum class ViewEvent {
        SHOW_SUCCESS
    }

    fun onInputChanged(input: String?) {
        // Input is valid when it is non-blank and at most MAX_LENGTH characters long, so 1000
        // characters pass but 1001 characters or only spaces fail.
        val isValidFeedback =
            !input.isNullOrBlank()
                && input.length <= MAX_LENGTH
        // copy keeps the current State and changes only the flag.
        val newState = stateSubject.requireValue()
            .copy(isValidFeedback = isValidFeedback)
        emitState(newState)
    }

    fun reset() {
        stateSubject.onNext(FeedbackState(State.INITIAL, false))
    }

    fun submitFeedback(
        feedback: FeedbackData,
        input: String
    ) {

        // Mark loading state
        updateState(State.LOADING)

        // Cancel the previous request
        pendingRequest?.dispose()

        feedback.comment = input
        // No scheduler is applied here because the interactor already composes one.
        pendingRequest = interactor.submitFeedback(feedback)
            .subscribe({
                // Mark success state
                updateState(State.SUCCESS)
                // Send the success view event
                eventSubject.onNext(ViewEvent.SHOW_SUCCESS)
            }, {
                // Mark error state
                updateState(State.ERROR)
            })
    }

    override fun getState(): Any? {
        return stateSubject.value
    }

    override fun setState(state: Any?) {
        // Any value that is not a FeedbackState, null included, is ignored.
        if (state !is FeedbackState) {
            return
        }

        emitState(state)
    }

    override fun refresh() {
        pendingRequest?.dispose()
    }

    private fun emitState(newState: FeedbackState) {
        stateSubject.onNext(newState)
    }

    private fun updateState(
        newState: State
    ) {
        // Builds on the latest value, which the default given at creation guarantees, and keeps
        // the validity flag.
        val state = stateSubject.requireValue()
            .copy(state = newState)
        emitState(state)
    }

    data class FeedbackState(
        val state: State,
        val isValidFeedback: Boolean
    ) : Serializable

    companion object {
        const val MAX_LENGTH = 1000
    }
}
