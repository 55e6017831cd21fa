/*
 * Wraps a nullable classification, exposed read-only as label, in a Serializable value.
 */
package app.config.model

import java.io.Serializable

data class DocumentProcessingResult(private val classification: String?) : Serializable {
    val label: String? get() = classification
}
