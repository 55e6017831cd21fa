package de.quaneza.mobile.data.documents

import de.quaneza.mobile.data.notifications.PushDataSource
import de.quaneza.mobile.data.profile.ProfileRepository
import io.reactivex.Observable

/**
 * The number of unread documents of the primary profile, for the documents badge: counted by the
 * server when the primary profile is known or changes, and again when a document is read or a push
 * announces a document.
 */
class UnreadDocumentsCounter(
    private val interactionCounts: ProfileRepository,
    private val documentStats: DocumentsInteractor,
    private val notifications: PushDataSource
) {
    fun observeUnreadCount(): Observable<Int> = Observable.merge(
        interactionCounts.getPrimaryProfileId().distinctUntilChanged(),
        documentStats.observeChanges().filter { it is ReadStatusChange },
        notifications.observePushData().filter { it.pushType == PushDataSource.PushType.DOCUMENT }
    ).switchMapSingle { documentStats.getUnreadDocumentCount() }.map { it.unreadCount }
}
