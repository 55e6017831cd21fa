/*
 * Queries and sets a viewed flag, which PaymentPromptUseCase reads to skip the prompt.
 */
package de.quaneza.mobile.data.documents.payment

interface ViewedStorage {

    fun isViewed(): Boolean

    fun markViewed()
}
