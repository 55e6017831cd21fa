/*
 * Contract for recording dismissed document ids and checking whether one was dismissed.
 */
package de.quaneza.mobile.data.documents

interface DismissalStore {

    fun markDismissed(documentId: String)

    fun isDismissed(documentId: String): Boolean

}
