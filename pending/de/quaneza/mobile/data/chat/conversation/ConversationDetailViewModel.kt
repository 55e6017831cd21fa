package de.quaneza.mobile.data.chat.conversation

import androidx.lifecycle.ViewModel
import de.quaneza.mobile.data.chat.Message
import de.quaneza.mobile.data.profile.InteractorProfileSource
import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.Scoped
import k.c.b0
import k.c.f1.b_2
import k.c.f1.e_2
import k.c.u0.c_2

@Scoped.ClassOnly
class ConversationDetailViewModel(
    private val conversationId: String,
    private val getActiveProfileUseCase: InteractorProfileSource,
    private val messagesUseCase: ObserveMessagesUseCase,
    private val chatReopenUseCase: ReopenConversationUseCase
) : ViewModel() {

    private val stateSubject = b_2.r8<DetailState>(DetailState.Initial)
    val state: b0<DetailState> get() = stateSubject

    private val transitionSubject = e_2.q8<DetailTransition>()
    val transitions: b0<DetailTransition> get() = transitionSubject

    private var loadMessagesSubscription: c_2? = null
    private var reopenSubscription: c_2? = null

    fun loadMessages() {
        loadMessagesSubscription?.j()
        // Get messages BEFORE profile
        loadMessagesSubscription = k.c.k0.L1(
            messagesUseCase.observeMessages(conversationId),
            getActiveProfileUseCase.fetchProfile(false), this::combineLoadResult)
            .W(this::onLoadingStarted)
            .c1(this::onStateChanged, this::onLoadError)
    }

    /**
     * A failure is only logged, with no state or transition, so the screen shows no error.
     */
    fun reopen() {
        reopenSubscription?.j()
        reopenSubscription = chatReopenUseCase.reopen(conversationId)
            .o(getActiveProfileUseCase.fetchProfile(false))
            .c1(this::onProfileLoaded, this::logError)
    }

    override fun onCleared() {
        loadMessagesSubscription?.j()
        reopenSubscription?.j()
    }

    private fun combineLoadResult(messages: List<Message>, profile: Profile): DetailState {
        // The reopen button shows only for profiles that are not freemium.
        return DetailState.Loaded(profile, messages, !profile.isFreemium)
    }

    private fun onLoadingStarted(d: c_2) {
        stateSubject.o(DetailState.Loading)
    }

    private fun onStateChanged(newState: DetailState) {
        stateSubject.o(newState)
    }

    /**
     * The cause is logged only; observers get a bare Error, unlike the list screen's
     * Error(throwable).
     */
    private fun onLoadError(e: Throwable) {
        DebugLog.logException(e)
        stateSubject.o(DetailState.Error)
    }

    private fun onProfileLoaded(profile: Profile) {
        // Pairs the active profile's id with this screen's conversation id.
        transitionSubject.o(DetailTransition.ConversationOpened(profile.id, conversationId))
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
