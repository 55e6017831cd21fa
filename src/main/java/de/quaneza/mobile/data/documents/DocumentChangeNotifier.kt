package de.quaneza.mobile.data.documents

import de.quaneza.mobile.data.notifications.PushDataSource
import io.reactivex.Observable

/**
 * Tells the document lists that documents changed: a document was marked read, or a push announced a
 * document. Paid marks come from [PaidChangeObserver].
 */
class DocumentChangeNotifier(
    private val documentsInteractor: DocumentsInteractor,
    private val notifications: PushDataSource
) {
    fun observeChanges(): Observable<Any> = Observable.merge(
        documentsInteractor.observeChanges().filter { it is ReadStatusChange },
        notifications.observePushData().filter { it.pushType == PushDataSource.PushType.DOCUMENT }
    )
}
