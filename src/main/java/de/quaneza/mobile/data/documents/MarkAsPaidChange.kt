/*
 * Paid-status change for one document, with a completion flag.
 */
package de.quaneza.mobile.data.documents

data class MarkAsPaidChange(override val docId: String, val isPaid: Boolean, val changeCompleted: Boolean) :
    DocumentTitled
