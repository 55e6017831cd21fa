/*
 * Checks three rules of the documents layer without a server. DocumentClaimLinker picks one claim
 * status per document out of several claims. CustomerPaidInvoiceFilter decides which documents
 * count as customer-paid invoices. isUnfiltered decides when a filter selection counts as empty.
 * Each test builds its inputs inline, so the tests share no state.
 */
package de.quaneza.mobile.data.documents

import de.quaneza.mobile.data.documents.claim.Claim
import de.quaneza.mobile.data.documents.claim.DocumentClaimLinker
import de.quaneza.mobile.data.documents.claim.Status
import de.quaneza.mobile.data.documents.filter.isUnfiltered
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Date

class DocumentRulesTest {
    @Test
    fun claimStatusesAndCustomerPaidInvoicesFollowTheirRanks() {
        // The assertion below reads claimableInfo from these same objects, so the linker must set
        // it on them rather than return new ones.
        val docs = listOf("a", "b", "c").map { Document.createDocument(it, "from_customer", null) }
        fun claim(doc: String, status: Status) = Claim("$doc-$status", doc, status, null, null)
        DocumentClaimLinker().apply(docs, listOf(claim("a", Status.DONE), claim("a", Status.INREVIEW), claim("b", Status.DONE),
            claim("b", Status.SUBMITTED), claim("c", Status.NOSTATUS)))
        // Worked case: a has DONE and INREVIEW and keeps INREVIEW. b has DONE and SUBMITTED and
        // keeps SUBMITTED. c's only claim is NOSTATUS, which leaves no claimableInfo at all.
        assertEquals(listOf(Status.INREVIEW, Status.SUBMITTED, null), docs.map { it.claimableInfo?.status })

        val filter = CustomerPaidInvoiceFilter.instance
        // Per document: from_customer with a null third argument gives false, from_customer with
        // false gives true, other-invoice with true gives true, and letter with true gives false.
        assertEquals(listOf(false, true, true, false), listOf(Document.createDocument("d", "from_customer", null),
            Document.createDocument("d", "from_customer", false), Document.createDocument("d", "other-invoice", true),
            Document.createDocument("d", "letter", true)).map { filter.isCustomerPaidInvoice(it) })
    }

    @Test
    fun onlyTheWholeDateRangeWithoutCategoriesCountsAsUnfiltered() {
        val min = Date(1_000)
        val max = Date(9_000)
        // true comes back only when the third and fourth arguments equal the bounds and no
        // categories are given. Moving the third up to 2000 or the fourth down to 8000 each gives
        // false.
        assertEquals(true, isUnfiltered(null, emptyList(), min, max, min, max))
        assertEquals(false, isUnfiltered(null, emptyList(), Date(2_000), max, min, max))
        assertEquals(false, isUnfiltered(null, emptyList(), min, Date(8_000), min, max))
    }
}
