/*
 * Serializable wrapper holding the single status that DocumentClaimLinker attaches to a document.
 */
package de.quaneza.mobile.data.documents.claim

import java.io.Serializable

class ClaimStatusHolder(val status: Status) : Serializable
