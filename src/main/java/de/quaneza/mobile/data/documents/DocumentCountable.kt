package de.quaneza.mobile.data.documents

/**
 * A document count tied to one profile id.
 */
interface DocumentCountable {
    val count: Int
    val profileId: String
}
