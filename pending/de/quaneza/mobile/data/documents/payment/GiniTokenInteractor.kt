package de.quaneza.mobile.data.documents.payment

import de.quaneza.mobile.core.Schedulers
import de.quaneza.mobile.data.auth.AuthGatewayFactory
import de.quaneza.mobile.data.util.LatestValueRelay
import k.c.b0
import k.c.k0

class GiniTokenInteractor(factory: AuthGatewayFactory, private val schedulers: Schedulers) {

    private val gateway = factory.create(GiniTokenApi::class.java)
    private val documentSubject = LatestValueRelay<DocumentProfileRef>()

    fun fetchToken(profileId: String): k0<GiniToken> = gateway.getToken(profileId).o(schedulers.applySingle())

    /**
     * Sends the document together with its profile so observers can match both ids before starting
     * a payment.
     */
    fun publishDocument(docId: String, profileId: String) = documentSubject.emit(DocumentProfileRef(docId, profileId))

    fun observeDocuments(): b0<DocumentProfileRef> = documentSubject.asObservable()
}
