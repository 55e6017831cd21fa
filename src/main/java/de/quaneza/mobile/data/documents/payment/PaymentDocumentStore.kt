/*
 * Persists one profile id and document id pair in encrypted preferences and keeps the pair in
 * memory after its first read.
 */
package de.quaneza.mobile.data.documents.payment

import de.quaneza.mobile.data.util.EncryptedPreferences

class PaymentDocumentStore(private val store: EncryptedPreferences) {
    private var cached: StoredIds? = null

    fun save(profileId: String, docId: String) {
        store.putString(PROFILE_ID_KEY, profileId)
        store.putString(DOCUMENT_ID_KEY, docId)
    }

    fun getStoredIds(): StoredIds? {
        // The profile key alone decides whether a pair exists. The pair is read once and cached,
        // and reset drops the cache so storage is read again.
        if (cached == null && store.containsKey(PROFILE_ID_KEY)) {
            cached = StoredIds(
                    store.getString(PROFILE_ID_KEY)!!,
                    store.getString(DOCUMENT_ID_KEY)!!)
        }
        return cached
    }

    class StoredIds(val profileId: String, val docId: String)

    fun reset() {
        cached = null
        /**
         * Clears the entire preference store, not just the two keys written here.
         */
        store.clear()
    }

    private companion object {
        const val PROFILE_ID_KEY = "profile_id"
        const val DOCUMENT_ID_KEY = "document_id"
    }
}
