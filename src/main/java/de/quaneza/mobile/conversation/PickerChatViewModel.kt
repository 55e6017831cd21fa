/*
 * Tracks a chat-picking flow as a sequence of steps. It keeps the latest TransitionResult in
 * currentResult for saving state and pushes each new one on a PublishSubject, which delivers only
 * to observers that are already subscribed.
 */
package de.quaneza.mobile.conversation

import de.quaneza.mobile.data.util.LegacyView
import java.io.Serializable
import io.reactivex.disposables.Disposable

class PickerChatViewModel : LegacyView {

    private val transitionSubject = io.reactivex.subjects.PublishSubject.create<TransitionResult>()
    private var disposable: Disposable? = null
    private var currentResult = TransitionResult(PickerStep.INITIAL)

    /**
     * Fields that are not passed keep their current values, because the defaults read
     * currentResult at call time.
     */
    private fun setResult(state: PickerStep, chatId: String? = currentResult.chatId, attachMessage: String? = currentResult.attachMessage) {
        currentResult = TransitionResult(state, chatId, attachMessage)
        transitionSubject.onNext(currentResult)
    }

    fun getTransitions() = transitionSubject

    override fun refresh() { disposable?.dispose() }

    override fun getState(): Any? = currentResult

    /**
     * Restores without emitting; any value that is not a TransitionResult, including null, makes
     * the cast throw.
     */
    override fun setState(viewState: Any?) { currentResult = viewState as TransitionResult }

    fun startPickingChat() {
        // Picking starts only from INITIAL; repeated calls after that do nothing.
        if (currentResult.state != PickerStep.INITIAL) return
        setResult(PickerStep.PICK_CHAT, currentResult.chatId, currentResult.attachMessage)
    }

    fun finishWithChat(chatId: String?) {
        setResult(PickerStep.DONE, currentResult.chatId, chatId)
    }

    fun appendMessage(message: String?) {
        setResult(PickerStep.APPEND_MESSAGE, message, currentResult.attachMessage)
    }

    data class TransitionResult(
        val state: PickerStep,
        val chatId: String? = null,
        val attachMessage: String? = null,
    ) : Serializable

    enum class PickerStep { INITIAL, PICK_CHAT, APPEND_MESSAGE, DONE }
}
