package de.quaneza.mobile.data.documents

import k.c.c_2

/**
 * Implemented by stores that can sync their documents.
 */
interface DocumentSyncable {
    fun sync(): c_2
}
