package de.quaneza.mobile.data.chat

import de.quaneza.mobile.data.notifications.PushDataSource
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.subjects.BehaviorSubject

/**
 * Unread message counts of the open and the archived conversations. They are fetched when
 * observed, and again on each chat push and each message of someone else that the socket brings.
 */
class UnreadCountWatcher(
    private val userId: String,
    private val chat: ChatInteractor,
    private val pushSource: PushDataSource
) {
    class UnreadCounts(val openCount: Int, val archivedCount: Int)

    private val countsSubject = BehaviorSubject.create<UnreadCounts>()

    /** The latest counts that observeUnreadCounts fetched. */
    val unreadCounts: Observable<UnreadCounts> get() = countsSubject

    fun observeUnreadCounts(): Observable<UnreadCounts> = Observable.merge(
        Observable.just(Unit),
        pushSource.observePushData().filter { it.pushType == PushDataSource.PushType.CHAT_MESSAGE },
        chat.observeMessages().filter { !it.isFromUser(userId) }
    ).switchMapSingle {
        Single.zip(chat.getUnreadCount(false), chat.getUnreadCount(true),
            BiFunction { open: UnreadChatData, archived: UnreadChatData -> UnreadCounts(open.totalUnreadCount, archived.totalUnreadCount) })
    }.doOnNext(countsSubject::onNext)
}
