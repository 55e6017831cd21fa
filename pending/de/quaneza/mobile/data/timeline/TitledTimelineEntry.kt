package de.quaneza.mobile.data.timeline

import de.quaneza.mobile.data.common.Address
import de.quaneza.mobile.data.common.Contact
import de.quaneza.mobile.data.documents.Document
import java.io.Serializable
import java.util.Date

/**
 * Replaces only title and description; every other getter reads the wrapped entry. Serialization
 * succeeds only if the wrapped entry is serializable too.
 */
class TitledTimelineEntry(private val newTitle: String, private val newDescription: String,
                          private val timelineEvent: TimelineEntry) : TimelineEntry, Serializable {

    /**
     * Never null here, although the interface allows a null description.
     */
    override fun getDescription(): String {
        return newDescription
    }

    override fun getTitle(): String {
        return newTitle
    }

    override fun getAddress() = timelineEvent.getAddress()
    override fun getAddressValue(): Address? = timelineEvent.getAddressValue()
    override fun getCategory(): String = timelineEvent.getCategory()
    override fun getContact(): Contact? = timelineEvent.getContact()
    override fun getDate(): Date = timelineEvent.getDate()
    override fun getDiagnoses(): List<Diagnose> = timelineEvent.getDiagnoses()
    override fun getDisplayCategory(): String? = timelineEvent.getDisplayCategory()
    override fun getDocuments(): List<Document> = timelineEvent.getDocuments()
    override fun getId(): String = timelineEvent.getId()
    override fun getLocation(): Location? = timelineEvent.getLocation()
    override fun getMedications(): List<Medication> = timelineEvent.getMedications()
    override fun getTreatments(): List<Treatment> = timelineEvent.getTreatments()
    override fun isEmpty(): Boolean = timelineEvent.isEmpty()
    override fun getRead(): Boolean = timelineEvent.getRead()
    override fun getType(): TimelineItem.TimelineItemType = timelineEvent.getType()
}
