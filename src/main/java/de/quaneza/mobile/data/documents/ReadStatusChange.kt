/*
 * Holds only a document id, exposed as the DocumentTitled docId property.
 */
package de.quaneza.mobile.data.documents

data class ReadStatusChange(override val docId: String) : DocumentTitled
