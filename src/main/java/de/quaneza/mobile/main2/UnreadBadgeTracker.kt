package de.quaneza.mobile.main2

import de.quaneza.mobile.data.chat.UnreadCountWatcher
import de.quaneza.mobile.data.documents.UnreadDocumentsCounter
import de.quaneza.mobile.data.timeline.TodosCountUseCase
import de.quaneza.mobile.data.timeline.UnreadTimelineCountUseCase
import de.quaneza.mobile.data.util.DebugLog
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function3

/**
 * The counts behind the dots of the bottom bar: unread timeline events plus open to-dos for the
 * timeline, unread messages of the open conversations for the chat, unread documents for the
 * documents. Each count follows its source; a source that fails is logged and counts as 0.
 */
class UnreadBadgeTracker(
    private val timelineFilterLoader: UnreadTimelineCountUseCase,
    private val chatUnreadLoader: UnreadCountWatcher,
    private val documentCountsLoader: UnreadDocumentsCounter,
    private val timelineInteractor: TodosCountUseCase
) {

    class UnreadCounts(val events: Int, val chats: Int, val documents: Int)

    fun observeUnreadCounts(): Observable<UnreadCounts> = Observable.combineLatest(
        Observable.combineLatest(
            countOf(timelineFilterLoader.observeUnreadCount()),
            countOf(timelineInteractor.getOpenTodos()),
            BiFunction { events: Int, todos: Int -> events + todos }
        ),
        countOf(chatUnreadLoader.observeUnreadCounts().map { it.openCount }),
        countOf(documentCountsLoader.observeUnreadCount()),
        Function3 { events: Int, chats: Int, documents: Int -> UnreadCounts(events, chats, documents) }
    )

    private fun countOf(source: Observable<Int>): Observable<Int> =
        source.doOnError(DebugLog::logException).onErrorReturnItem(0)
}
