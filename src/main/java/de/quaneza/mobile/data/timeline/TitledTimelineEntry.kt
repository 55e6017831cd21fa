/*
 * Wraps a timeline entry so it shows a new title and description while forwarding every other
 * property to the wrapped entry on each read. Values are read from the wrapped entry each time
 * rather than copied. Java serialization of this object also writes the wrapped entry, so that
 * entry must itself be Serializable or writing fails.
 */
package de.quaneza.mobile.data.timeline

import de.quaneza.mobile.data.common.Address
import de.quaneza.mobile.data.common.Contact
import de.quaneza.mobile.data.documents.Document
import java.io.Serializable
import java.util.Date

class TitledTimelineEntry(private val newTitle: String, private val newDescription: String,
                          private val timelineEvent: TimelineEntry) : TimelineEntry, Serializable {

    /**
     * The description here is never null, even though the interface allows null.
     */
    override val description: String get() {
        return newDescription
    }

    override val title: String get() {
        return newTitle
    }

    override val address get() = timelineEvent.address
    override val addressValue: Address? get() = timelineEvent.addressValue
    override val category: String get() = timelineEvent.category
    override val contact: Contact? get() = timelineEvent.contact
    override val date: Date get() = timelineEvent.date
    override val diagnoses: List<Diagnose> get() = timelineEvent.diagnoses
    override val displayCategory: String? get() = timelineEvent.displayCategory
    override val documents: List<Document> get() = timelineEvent.documents
    override val id: String get() = timelineEvent.id
    override val location: Location? get() = timelineEvent.location
    override val medications: List<Medication> get() = timelineEvent.medications
    override val treatments: List<Treatment> get() = timelineEvent.treatments
    /**
     * isEmpty is delegated, so it reflects the wrapped entry's own fields, not the replacement
     * title or description.
     */
    override fun isEmpty(): Boolean = timelineEvent.isEmpty()
    override val read: Boolean get() = timelineEvent.read
    override val type: TimelineItem.TimelineItemType get() = timelineEvent.type
}
