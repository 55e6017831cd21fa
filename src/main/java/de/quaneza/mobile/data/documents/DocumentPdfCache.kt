/*
 * Keeps PDF download progress in memory, keyed by document id, with least-recently-used eviction.
 * Capacity is counted in kilobytes: 20 × 1024 = 20480.
 */
package de.quaneza.mobile.data.documents

import android.util.LruCache

class DocumentPdfCache private constructor(maxSizeInMB: Int) : LruCache<String, FileTransferProgress>(maxSizeInMB) {

    /**
     * Integer division means an entry of 3000 bytes weighs 2, and anything under 1024 bytes weighs
     * 0.
     */
    override fun sizeOf(key: String, result: FileTransferProgress) = result.transferred / BYTES_PER_KB

    companion object {
        private const val MAX_CACHE_MB = 20
        private const val BYTES_PER_KB = 1024

        fun create(): DocumentPdfCache = DocumentPdfCache(MAX_CACHE_MB * BYTES_PER_KB)
    }
}
