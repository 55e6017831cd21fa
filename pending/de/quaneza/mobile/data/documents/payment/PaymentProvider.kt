package de.quaneza.mobile.data.documents.payment

import k.c.b0
import k.c.c_2

interface PaymentProvider {

    // Payable
    data class ReferencePayableData(val referenceId: String,
                                    val provider: String,
                                    val isPayable: Boolean)

    data class ReferencePayableRequestParam(val referenceId: String, val provider: String)

    /**
     * UnlinkedStatus carries no data; BankRedirectStatus names the bank and the reference it
     * belongs to.
     */
    sealed class ProviderStatus {
        object UnlinkedStatus : ProviderStatus()
        class BankRedirectStatus(val bankName: String, val refId: String) : ProviderStatus()
    }

    companion object {
        const val PROVIDER_NAME = "gini"
    }

    fun checkPayables(requestParams: List<ReferencePayableRequestParam>): b0<ReferencePayableData>

    /**
     * Keyed by reference id; PayableDocumentMapper looks entries up by PaymentData.reference.
     */
    fun getPayables(): Map<String, ReferencePayableData>

    fun getPayableData(id: String): c_2

    fun observeStatus(): b0<ProviderStatus>

    fun reset()
}
