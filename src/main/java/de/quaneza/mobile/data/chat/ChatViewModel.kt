package de.quaneza.mobile.data.chat

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.Scoped
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject

/**
 * Where the message list of a conversation should scroll, and which shown messages are marked
 * read. Opening a conversation scrolls once to its first unread message (or to the newest one);
 * later messages scroll into view while the newest message is visible, otherwise the scroll to
 * bottom button is offered. Whether a conversation got its first position survives in the saved
 * state, so a recreated screen keeps the user's position.
 */
@Scoped
class ChatViewModel(
    private var conversationId: String?,
    private val markRead: MarkMessageReadUseCase,
    private val firstUnread: FirstUnreadFinder,
    private val savedStateHandle: SavedStateHandle
) : ViewModel() {

    enum class ScrollAction {
        NONE,
        SHOW_SCROLL_TO_BOTTOM,
        HIDE_SCROLL_TO_BOTTOM,
        SCROLL_TO_LATEST_MESSAGE,
        SCROLL_TO_UNREAD_MESSAGE
    }

    /**
     * A scroll that is not smooth is applied at once and reported back with onScrollHandled.
     */
    class ScrollState(val action: ScrollAction, val isSmooth: Boolean = false, val position: Int = 0)

    private val scrollSubject = BehaviorSubject.createDefault(ScrollState(ScrollAction.NONE))

    private var latestMessageVisible = true
    private var messageCount = 0
    private var firstUnreadSubscription: Disposable? = null

    fun observeScrollState(): Observable<ScrollState> = scrollSubject

    fun setConversationId(conversationId: String) {
        this.conversationId = conversationId
    }

    fun onMessageShown(message: Message, latestVisible: Boolean) {
        setLatestMessageVisible(latestVisible)
        markRead.markRead(message)
    }

    fun setLatestMessageVisible(visible: Boolean) {
        latestMessageVisible = visible
        val action = if (visible) ScrollAction.HIDE_SCROLL_TO_BOTTOM else ScrollAction.SHOW_SCROLL_TO_BOTTOM
        if (scrollSubject.value?.action != action) {
            scrollSubject.onNext(ScrollState(action))
        }
    }

    fun onMessagesLoaded(conversationId: String, count: Int) {
        this.conversationId = conversationId
        val previousCount = messageCount
        messageCount = count
        if (!isInitialPositionShown(conversationId)) {
            markInitialPositionShown()
            firstUnreadSubscription?.dispose()
            firstUnreadSubscription = firstUnread.findFirstUnread(conversationId).subscribe(
                { position -> scrollSubject.onNext(ScrollState(ScrollAction.SCROLL_TO_UNREAD_MESSAGE, false, position)) },
                { error ->
                    DebugLog.logException(error)
                    scrollSubject.onNext(ScrollState(ScrollAction.SCROLL_TO_LATEST_MESSAGE))
                },
                { scrollSubject.onNext(ScrollState(ScrollAction.SCROLL_TO_LATEST_MESSAGE)) })
        } else if (count > previousCount && previousCount > 0) {
            if (latestMessageVisible) {
                scrollSubject.onNext(ScrollState(ScrollAction.SCROLL_TO_LATEST_MESSAGE, true))
            } else {
                scrollSubject.onNext(ScrollState(ScrollAction.SHOW_SCROLL_TO_BOTTOM))
            }
        }
    }

    fun scrollToLatest(conversationId: String?) {
        if (conversationId != null) this.conversationId = conversationId
        scrollSubject.onNext(ScrollState(ScrollAction.SCROLL_TO_LATEST_MESSAGE, true))
    }

    fun onScrollHandled() {
        scrollSubject.onNext(ScrollState(ScrollAction.NONE))
    }

    /**
     * The conversation keeps the position it shows now; it is not moved to its first unread
     * message any more.
     */
    fun markInitialPositionShown() {
        conversationId?.let { savedStateHandle[KEY_INITIAL_POSITION + it] = true }
    }

    private fun isInitialPositionShown(conversationId: String): Boolean =
        savedStateHandle.get<Boolean>(KEY_INITIAL_POSITION + conversationId) == true

    override fun onCleared() {
        firstUnreadSubscription?.dispose()
    }

    private companion object {
        const val KEY_INITIAL_POSITION = "initial_position_shown_"
    }
}
