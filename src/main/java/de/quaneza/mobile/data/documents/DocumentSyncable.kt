package de.quaneza.mobile.data.documents

import io.reactivex.Completable

/**
 * Implemented by stores that can sync their documents.
 */
interface DocumentSyncable {
    fun sync(): Completable
}
