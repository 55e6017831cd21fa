package de.quaneza.mobile.data.documents

/**
 * Implemented by items that carry a display title.
 */
interface DocumentTitled {
    val docId: String
}
