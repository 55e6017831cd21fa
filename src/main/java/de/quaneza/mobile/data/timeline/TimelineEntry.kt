/*
 * Declares the read-only data of a detailed timeline entry on top of TimelineItem, with helpers
 * that give inline address text and check whether an entry has any detail fields set.
 */
package de.quaneza.mobile.data.timeline

import android.text.TextUtils
import de.quaneza.mobile.data.common.Address
import de.quaneza.mobile.data.common.Contact
import de.quaneza.mobile.data.documents.Document
import java.util.Date

interface TimelineEntry : TimelineItem {

    val id: String

    val title: String

    /**
     * Description of the event.
     */
    val description: String?

    val date: Date

    val address: String?

    val addressValue: Address?

    val location: Location?

    val contact: Contact?

    val medications: List<Medication>

    val treatments: List<Treatment>

    val diagnoses: List<Diagnose>

    val category: String

    val displayCategory: String?

    val documents: List<Document>

    fun isEmpty(): Boolean

    val read: Boolean

    object TimelineEntryUtils {

        /**
         * Format an address in "inline" form.
         */
        @JvmStatic
        fun formatAddress(entry: TimelineEntry): String? {
            // Relies on the Address's toString and trims only space characters; it returns null
            // when addressValue is null.
            return entry.addressValue?.toString()?.trim(' ')
        }

        @JvmStatic
        fun hasNoDetails(entry: TimelineEntry): Boolean {
            // Contact, diagnoses and description are not checked, so an entry that has only those
            // still counts as having no details.
            return (entry.location == null && TextUtils.isEmpty(entry.address)
                    && entry.medications.isEmpty()
                    && entry.treatments.isEmpty() && entry.documents.isEmpty())
        }

    }
}
