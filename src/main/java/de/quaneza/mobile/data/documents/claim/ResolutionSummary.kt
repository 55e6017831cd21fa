/*
 * Serializable resolution view of a claim that wraps the detail's integer amounts in Money and
 * groups receipt annotations by position type.
 */
package de.quaneza.mobile.data.documents.claim

import de.quaneza.mobile.data.common.Money
import java.io.Serializable

class ResolutionSummary(
    val id: String,
    val resolutionDetail: ResolutionDetail,
    val initiatingDocumentId: String
) : Serializable {

    val refundAmount = Money(resolutionDetail.refundAmount)
    val disbursementAmount = Money(resolutionDetail.disbursementAmount)
    val invoiceAmount = Money(resolutionDetail.invoiceAmount)
    val settlementAmount = Money(resolutionDetail.settlementAmount)
    /**
     * Computed here rather than read from JSON: an invoice of 1000 and a refund of 700 give 300.
     */
    val unrefundedAmount = Money(
        resolutionDetail.invoiceAmount - resolutionDetail.refundAmount
    )

    /**
     * Returns one (position type, annotations) pair per receipt position. A set removes duplicates
     * between a position and its claim items, and positions with no non-empty annotations are
     * dropped.
     */
    fun getAnnotationGroups(): List<Pair<String, List<String>>> {

        val receipts = resolutionDetail.receipts ?: listOf()

        return receipts.flatMap {
            (it.positions ?: listOf()).map { position ->
                val annotations = mutableSetOf<String>()
                annotations.addAll(
                    (position.annotations ?: listOf()).filter { string -> !string.isNullOrEmpty() })
                annotations.addAll(position.claimItems
                    .filter { !it.annotations.isNullOrEmpty() }
                    .map { item -> (item.annotations ?: listOf()).filter { ann -> ann.isNotEmpty() } }
                    .flatten())

                position.type to annotations.toList()
            }
        }.filter {
            it.second.isNotEmpty()
        }
    }

    /**
     * Lists the five amounts one per line, using Money's own string form.
     */
    override fun toString(): String = "${disbursementAmount} \n" +
        "${invoiceAmount} \n" +
        "${refundAmount} \n" +
        "${unrefundedAmount} \n" +
        "${settlementAmount} \n"
}
