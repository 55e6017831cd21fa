/*
 * Turns filter values into display text: category ids are looked up in a fixed map of string
 * resources, and date ranges become short month-year text using the language settings from
 * ServiceLocator2. Neither method keeps state, and both need a Context to resolve resources.
 */
package de.quaneza.mobile.main.documents.filter

import android.content.Context
import de.quaneza.mobile.R
import de.quaneza.mobile.data.util.logging.isSameMonth
import de.quaneza.mobile.dates.RelativeDateFormatter
import de.quaneza.mobile.di.ServiceLocator2
import java.util.Date

object DocumentFilters {

    /**
     * Keys are the category ids exactly as received, with no case folding, so an id not listed
     * here gets no label.
     */
    private val CATEGORY_LABELS = mapOf(
            "invoices" to R.string.Documents_Filters_Category_Invoice,
            "settlements" to R.string.Documents_Filters_Category_ServiceBillings,
            "reimbursements" to R.string.Documents_Filters_Category_ReimbursementRequests,
            "certificates" to R.string.Documents_Filters_Category_MedicalCertificates,
            "contract" to R.string.Documents_Filters_Category_Contract,
            "health-x" to R.string.Documents_Filters_Category_HealthX,
            "other" to R.string.Documents_Filters_Category_Other
    )

    fun getCategoryLabel(context: Context, id: String): String {
        // An unknown id yields an empty string rather than null, so callers can bind the result
        // directly to a view.
        return CATEGORY_LABELS[id]?.let { context.getString(it) } ?: ""
    }

    fun formatDateRange(context: Context, from: Date, to: Date): String {
        val languageSettings = ServiceLocator2.provideLanguageSettings(context)
        val dateFormatter = RelativeDateFormatter.shortMonthYear(languageSettings)
        // Two dates in the same month produce a single month-year label; otherwise both are put
        // into the range template in the order given, with no check that from comes before to.
        return if (isSameMonth(from, to)) {
            dateFormatter.format(from)
        } else {
            context.getString(R.string.Documents_Filters_Date_Range, dateFormatter.format(from), dateFormatter.format(to))
        }
    }

}
