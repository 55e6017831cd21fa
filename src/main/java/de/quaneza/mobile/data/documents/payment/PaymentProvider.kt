/*
 * Contract for a payment provider. It checks which references are payable, returns payable data in
 * a map keyed by string, loads payable data for one id, and streams a link status that is either
 * unlinked or a redirect naming a bank and a reference id.
 */
package de.quaneza.mobile.data.documents.payment

import io.reactivex.Observable
import io.reactivex.Completable

interface PaymentProvider {

    // Payable
    data class ReferencePayableData(val referenceId: String,
                                    val provider: String,
                                    val isPayable: Boolean)

    data class ReferencePayableRequestParam(val referenceId: String, val provider: String)

    sealed class ProviderStatus {
        object UnlinkedStatus : ProviderStatus()
        class BankRedirectStatus(val bankName: String, val refId: String) : ProviderStatus()
    }

    companion object {
        const val PROVIDER_NAME = "gini"
    }

    /**
     * Emits a ReferencePayableData result for the requested reference and provider pairs as an
     * Observable.
     */
    fun checkPayables(requestParams: List<ReferencePayableRequestParam>): Observable<ReferencePayableData>

    fun getPayables(): Map<String, ReferencePayableData>

    fun getPayableData(id: String): Completable

    fun observeStatus(): Observable<ProviderStatus>

    fun reset()
}
