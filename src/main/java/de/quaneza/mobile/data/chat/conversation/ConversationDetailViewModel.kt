/*
 * Drives a conversation detail screen. loadMessages fetches the conversation's messages and the
 * active profile together and publishes the outcome as a DetailState. reopen reopens the
 * conversation, fetches the profile and emits a one-off DetailTransition. States go through a
 * BehaviorSubject, so new observers get the latest one, while transitions go through a
 * PublishSubject and reach only current observers. Each action's disposable is disposed when that
 * action runs again and in onCleared.
 */
package de.quaneza.mobile.data.chat.conversation

import androidx.lifecycle.ViewModel
import de.quaneza.mobile.data.chat.Message
import de.quaneza.mobile.data.profile.InteractorProfileSource
import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.Scoped
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.disposables.Disposable

@Scoped.ClassOnly
class ConversationDetailViewModel(
    private val conversationId: String,
    private val getActiveProfileUseCase: InteractorProfileSource,
    private val messagesUseCase: ObserveMessagesUseCase,
    private val chatReopenUseCase: ReopenConversationUseCase
) : ViewModel() {

    /**
     * Starts at Initial, so observers get a value before any load has run.
     */
    private val stateSubject = BehaviorSubject.createDefault<DetailState>(DetailState.Initial)
    val state: Observable<DetailState> get() = stateSubject

    private val transitionSubject = PublishSubject.create<DetailTransition>()
    val transitions: Observable<DetailTransition> get() = transitionSubject

    private var loadMessagesSubscription: Disposable? = null
    private var reopenSubscription: Disposable? = null

    fun loadMessages() {
        // Disposing the previous load keeps an older, slower result from overwriting a newer
        // state.
        loadMessagesSubscription?.dispose()
        // Get messages BEFORE profile
        loadMessagesSubscription = io.reactivex.Single.zip(
            messagesUseCase.observeMessages(conversationId),
            getActiveProfileUseCase.fetchProfile(false), this::combineLoadResult)
            .doOnSubscribe(this::onLoadingStarted)
            .subscribe(this::onStateChanged, this::onLoadError)
    }

    fun reopen() {
        reopenSubscription?.dispose()
        // andThen fetches the profile only after the reopen completes. Failures are only logged
        // and leave the state unchanged.
        reopenSubscription = chatReopenUseCase.reopen(conversationId)
            .andThen(getActiveProfileUseCase.fetchProfile(false))
            .subscribe(this::onProfileLoaded, this::logError)
    }

    override fun onCleared() {
        loadMessagesSubscription?.dispose()
        reopenSubscription?.dispose()
    }

    private fun combineLoadResult(messages: List<Message>, profile: Profile): DetailState {
        // The reopen button is offered only to profiles that are not freemium.
        return DetailState.Loaded(profile, messages, !profile.isFreemium())
    }

    private fun onLoadingStarted(d: Disposable) {
        stateSubject.onNext(DetailState.Loading)
    }

    private fun onStateChanged(newState: DetailState) {
        stateSubject.onNext(newState)
    }

    private fun onLoadError(e: Throwable) {
        DebugLog.logException(e)
        stateSubject.onNext(DetailState.Error)
    }

    private fun onProfileLoaded(profile: Profile) {
        transitionSubject.onNext(DetailTransition.ConversationOpened(profile.id, conversationId))
    }

    private fun logError(e: Throwable) {
        DebugLog.logException(e)
    }

    sealed class DetailState {
        object Initial : DetailState()
        object Loading : DetailState()
        class Loaded(val profile: Profile, val messages: List<Message>, val showReopenButton: Boolean) : DetailState()
        object Error : DetailState()
    }

    sealed class DetailTransition {
        class ConversationOpened(val profileId: String, val conversationId: String) : DetailTransition()
    }

}
