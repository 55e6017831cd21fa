package de.quaneza.mobile.data.documents

import androidx.annotation.Keep
import de.quaneza.mobile.data.util.DeserializeFallback

/**
 * The kind of a [Document]; read by name, ignoring case, and any other name becomes UNKNOWN.
 */
@Keep
enum class DocumentType {
    STATEMENT,
    @DeserializeFallback UNKNOWN
}
