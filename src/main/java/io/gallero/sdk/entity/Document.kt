/*
 * A mutable Parcelable record of a stored document with its page count, size, thumbnail, OCR
 * state, language, text and type. Its identity depends on id alone.
 */
package io.gallero.sdk.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Document(
    @JvmField var id: String = "",
    @JvmField var name: String = "",
    @JvmField var date: Long = 0,
    @JvmField var pagesCount: Int = 0,
    @JvmField var size: Long = -1,
    @JvmField var thumbnailUri: String? = null,
    @JvmField var ocrStatus: TaskStatus = TaskStatus.NOT_SCHEDULED,
    @JvmField var language: OcrLanguage? = null,
    @JvmField var ocrText: String? = null,
    @JvmField var documentType: DocumentType = DocumentType.UNKNOWN,
) : Parcelable {
    // Documents are equal when their ids match
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Document) return false
        return id == other.id
    }

    /**
     * Only id is hashed, matching equals, so sets and maps treat two documents with the same id as
     * one entry even if their other fields differ.
     */
    override fun hashCode(): Int = id.hashCode()
}
