/*
 * Wraps a token gateway and a relay of document/profile pairs. fetchToken returns the gateway's
 * Single with the scheduler transformer applied, while publishDocument pushes pairs that
 * observeDocuments hands to listeners such as PaymentPresenter.
 */
package de.quaneza.mobile.data.documents.payment

import de.quaneza.mobile.core.Schedulers
import de.quaneza.mobile.data.auth.AuthGatewayFactory
import de.quaneza.mobile.data.util.LatestValueRelay
import io.reactivex.Observable
import io.reactivex.Single

class GiniTokenInteractor(factory: AuthGatewayFactory, private val schedulers: Schedulers) {

    private val gateway = factory.create(GiniTokenApi::class.java)
    /**
     * Each publishDocument call emits one DocumentProfileRef here, so any observer sees it.
     */
    private val documentSubject = LatestValueRelay<DocumentProfileRef>()

    fun fetchToken(profileId: String): Single<GiniToken> = gateway.fetchClientToken(profileId).compose(schedulers.applySingle())

    fun publishDocument(docId: String, profileId: String) = documentSubject.emit(DocumentProfileRef(docId, profileId))

    fun observeDocuments(): Observable<DocumentProfileRef> = documentSubject.asObservable()
}
