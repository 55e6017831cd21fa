package de.quaneza.mobile.data.timeline

import android.text.TextUtils
import de.quaneza.mobile.data.common.Address
import de.quaneza.mobile.data.common.Contact
import de.quaneza.mobile.data.documents.Document
import java.util.Date

interface TimelineEntry : TimelineItem {

    fun getId(): String

    fun getTitle(): String

    /**
     * Description of the event.
     */
    fun getDescription(): String?

    fun getDate(): Date

    fun getAddress(): String?

    fun getAddressValue(): Address?

    fun getLocation(): Location?

    fun getContact(): Contact?

    fun getMedications(): List<Medication>

    fun getTreatments(): List<Treatment>

    fun getDiagnoses(): List<Diagnose>

    fun getCategory(): String

    fun getDisplayCategory(): String?

    fun getDocuments(): List<Document>

    fun isEmpty(): Boolean

    fun getRead(): Boolean

    object TimelineEntryUtils {

        /**
         * Format an address in "inline" form.
         */
        @JvmStatic
        fun formatAddress(entry: TimelineEntry): String? {
            // trim(' ') strips only spaces, not other whitespace. The result is null when there is
            // no address value.
            return entry.getAddressValue()?.toString()?.trim(' ')
        }

        @JvmStatic
        fun hasNoDetails(entry: TimelineEntry): Boolean {
            // Uses the address string, not the address value. Contact, diagnoses and description
            // do not count as details.
            return (entry.getLocation() == null && TextUtils.isEmpty(entry.getAddress())
                    && entry.getMedications().isEmpty()
                    && entry.getTreatments().isEmpty() && entry.getDocuments().isEmpty())
        }

    }
}
