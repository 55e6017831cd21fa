/*
 * Pairs a category id with an enabled flag, and CategoryIds holds the fixed id strings that the
 * categories use case turns into categories.
 */
package de.quaneza.mobile.data.documents.filter

data class FilterCategory(
    val id: String,
    val enabled: Boolean
) {
    object CategoryIds {
        const val INVOICES = "invoices"
        const val SETTLEMENTS = "settlements"
        const val REIMBURSEMENTS = "reimbursements"
        const val CERTIFICATES = "certificates"
        const val CONTRACT = "contract"
        const val HEALTH_X = "health-x"
        const val OTHER = "other"
    }
}
