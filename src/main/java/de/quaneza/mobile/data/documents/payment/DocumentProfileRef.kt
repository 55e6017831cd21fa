/*
 * Pairs a document id with a profile id that may be null.
 */
package de.quaneza.mobile.data.documents.payment

data class DocumentProfileRef(val docId: String, val profileId: String?)
