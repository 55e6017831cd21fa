/*
 * Models one timeline event parsed by Gson, where @SerializedName maps JSON keys such as uuid,
 * timestamp and map onto the TimelineEntry properties. The address string and isEmpty are computed
 * by TimelineEntry.TimelineEntryUtils on each access, and type is always TYPE_EVENT.
 */
package de.quaneza.mobile.data.timeline

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import de.quaneza.mobile.data.common.Address
import de.quaneza.mobile.data.common.Contact
import de.quaneza.mobile.data.documents.Document
import java.io.Serializable
import java.util.Date

/**
 * Every parameter has a default, so a no-argument constructor exists and keys missing from the
 * JSON keep these defaults; for example, date becomes the moment of parsing.
 */
@Keep
data class TimelineEvent constructor(
    @SerializedName("uuid") override val id: String = "",
    @SerializedName("timestamp") override val date: Date = Date(),
    @SerializedName("display_category") override val displayCategory: String? = null,
    override val title: String = "",
    override val description: String? = null,
    override val category: String = "",
    @SerializedName("map") override val location: Location? = null,
    @SerializedName("address") override val addressValue: Address? = null,
    override val contact: Contact? = null,
    override val medications: List<Medication> = emptyList(),
    override val treatments: List<Treatment> = emptyList(),
    override val documents: List<Document> = emptyList(),
    override val diagnoses: List<Diagnose> = emptyList(),
    override val read: Boolean = false
) : TimelineEntry, Serializable {
    override val type: TimelineItem.TimelineItemType
        get() = TimelineItem.TimelineItemType.TYPE_EVENT

    override val address: String?
        get() = TimelineEntry.TimelineEntryUtils.formatAddress(this)

    override fun isEmpty(): Boolean = TimelineEntry.TimelineEntryUtils.hasNoDetails(this)
}
