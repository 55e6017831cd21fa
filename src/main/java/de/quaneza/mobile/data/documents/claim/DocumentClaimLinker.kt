/*
 * Combines a document list and a claim list as an RxJava BiFunction, mutating the documents in
 * place and returning the same list. Each non-statement document first gets a status derived from
 * the claims it initiated. Each resolved claim then attaches a summary to a statement document
 * listed among its resolution documents.
 */
package de.quaneza.mobile.data.documents.claim

import de.quaneza.mobile.data.documents.Document
import de.quaneza.mobile.data.documents.DocumentType
import io.reactivex.functions.BiFunction

class DocumentClaimLinker : BiFunction<List<Document>, List<Claim>, List<Document>> {

    override fun apply(documents: List<Document>, claims: List<Claim>): List<Document> {

        // Collects the statuses of all claims started by each document id, keeping duplicates.
        val claimsToDocumentMapping = mutableMapOf<String, MutableList<Status>>()
        claims.forEach {
            claimsToDocumentMapping.getOrPut(it.initiatingDocumentId) { mutableListOf() }
                .add(it.status)
        }

        documents.filter { it.type != DocumentType.STATEMENT }.forEach {
            val status = claimsToDocumentMapping[it.id] ?: listOf()
            // The highest-ranked status wins: INREVIEW, then SUBMITTED, then DONE. For example,
            // [DONE, INREVIEW] gives INREVIEW. No claims, or only NOSTATUS, gives null.
            val claimStatus = when {
                status.contains(Status.INREVIEW) -> ClaimStatusHolder(Status.INREVIEW)
                status.contains(Status.SUBMITTED) -> ClaimStatusHolder(Status.SUBMITTED)
                status.contains(Status.DONE) -> ClaimStatusHolder(Status.DONE)
                else -> null
            }
            it.setClaimData(claimStatus)
        }

        claims.filter { it.resolutionDetails != null }.forEach {

            // If several statements match, only the last one in the list receives this summary.
            val document = documents.lastOrNull { doc ->
                doc.type == DocumentType.STATEMENT &&
                    it.resolutionDocumentsIds?.any { documentId -> documentId == doc.id } == true
            }

            document?.setResolutionData(
                ResolutionSummary(
                    id = it.id,
                    resolutionDetail = it.resolutionDetails!!,
                    initiatingDocumentId = it.initiatingDocumentId
                )
            )

        }

        return documents
    }
}
