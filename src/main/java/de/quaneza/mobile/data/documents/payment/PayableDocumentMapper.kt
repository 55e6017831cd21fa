/*
 * Combines documents with payable data keyed by reference id. Only documents whose payment data
 * reports isOCRed false are touched, and each is updated in place. The full list is returned in
 * its original order.
 */
package de.quaneza.mobile.data.documents.payment

import de.quaneza.mobile.data.documents.Document
import de.quaneza.mobile.data.documents.DocumentItem
import io.reactivex.functions.BiFunction

class PayableDocumentMapper : BiFunction<List<DocumentItem>, Map<String, PaymentProvider.ReferencePayableData>, List<Document>> {
    override fun apply(documentList: List<DocumentItem>, payableDataMap: Map<String, PaymentProvider.ReferencePayableData>): List<Document> {
        val notOCRedList: List<DocumentItem> = documentList.filter { it.paymentData?.isOCRed == false }
        for (document: Document in notOCRedList as List<Document>) {
            val paymentProvider: String = document.paymentData!!.provider
            val referenceId: String = document.paymentData!!.reference
            // The flag is set only when the reference is present and the providers match. For
            // example, a reference with provider "gini" against an entry with another provider is
            // left unchanged.
            payableDataMap[referenceId]?.let { referenceEntity ->
                if (referenceEntity.provider == paymentProvider) {
                    document.setPayable(referenceEntity.isPayable)
                }
            }
        }
        return documentList.map { it as Document }
    }
}
