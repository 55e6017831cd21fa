/*
 * Holds a feedback form, made of a star rating and a text comment, and submits it. The current
 * state lives in a BehaviorSubject that starts as Initial and replays its latest value to new
 * subscribers, while one-off results go out through a PublishSubject as Sent or Failed. Changes to
 * the input or rating build Editing states from the current state, and these changes are ignored
 * while Submitting. submit sends the current values, moves the state to Submitting once
 * subscribed, and on failure restores the state held before the submit.
 */
package de.quaneza.mobile.rating

import androidx.lifecycle.ViewModel
import de.quaneza.mobile.data.feedback.FeedbackSubmitter
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.disposables.Disposable

class RatingViewModel(
        private val maxInputLength: Int,
        private val sendFeedbackUseCase: FeedbackSubmitter
) : ViewModel() {

    private val stateSubject: BehaviorSubject<State> = BehaviorSubject.createDefault(State.Initial)
    private val eventSubject = PublishSubject.create<FeedbackEvent>()
    private var submitDisposable: Disposable? = null

    val state: Observable<State> = stateSubject
    val events: Observable<FeedbackEvent> = eventSubject

    /**
     * A length is never negative, so only the upper bound matters. For example, with
     * maxInputLength 500, a 500-character text passes and a 501-character text fails.
     */
    private fun isInputValid(input: String): Boolean = input.length in 0..maxInputLength

    override fun onCleared() {
        super.onCleared()
        submitDisposable?.dispose()
    }

    /**
     * Lets the owner release a pending submit without going through the ViewModel clearing path.
     */
    fun dispose() {
        onCleared()
    }

    fun onInputChanged(input: String) {
        // The return exits onInputChanged itself, so text typed during a submit is dropped.
        stateSubject.getValue()?.let { value ->
            when (value) {
                is State.Submitting -> return
                else -> {
                    val state = State.Editing(
                            rating = value.rating,
                            input = input,
                            allowSubmit = value.rating != 0 && isInputValid(input)
                    )
                    stateSubject.onNext(state)
                }
            }
        }
    }

    fun onRatingChanged(rating: Int) {
        stateSubject.getValue()?.let { value ->
            when (value) {
                is State.Submitting -> return
                else -> {
                    val state = State.Editing(
                            rating = rating,
                            input = value.input,
                            allowSubmit = rating != 0 && isInputValid(value.input)
                    )
                    stateSubject.onNext(state)
                }
            }
        }
    }

    /**
     * Any earlier submit is disposed first, and the rating and comment are taken from the state at
     * the moment of the call.
     */
    fun submit(type: String) {
        stateSubject.getValue()?.let { value ->
            submitDisposable?.dispose()
            submitDisposable = sendFeedbackUseCase.submit(comment = value.input, stars = value.rating, type = type)
                    .doOnSubscribe { onSubmitSubscribed(value, it) }
                    .subscribe({ onSubmitCompleted() }, { onSubmitFailed(value, it) })
        }
    }

    private fun onSubmitSubscribed(value: State, disposable: Disposable?) {
        stateSubject.onNext(State.Submitting(rating = value.rating, input = value.input))
    }

    /**
     * On success the state stays Submitting, so later input and rating changes are ignored.
     */
    private fun onSubmitCompleted() {
        eventSubject.onNext(FeedbackEvent.Sent)
    }

    /**
     * Putting back the pre-submit state makes the form editable again with the same rating and
     * text.
     */
    private fun onSubmitFailed(value: State, error: Throwable?) {
        eventSubject.onNext(FeedbackEvent.Failed)
        stateSubject.onNext(value)
    }

    /**
     * Every state carries the rating and input so that the next state can be built from whichever
     * state is current.
     */
    sealed class State(val rating: Int, val input: String, val allowSubmit: Boolean) {
        object Initial : State(rating = 0, input = "", allowSubmit = false)

        class Editing(rating: Int = 0, input: String = "", allowSubmit: Boolean) : State(rating, input, allowSubmit)

        class Submitting(rating: Int, input: String) : State(rating, input, false)
    }

    sealed class FeedbackEvent {
        object Sent : FeedbackEvent()

        object Failed : FeedbackEvent()
    }
}
