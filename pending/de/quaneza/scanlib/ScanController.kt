package de.quaneza.scanlib

import android.graphics.Bitmap
import android.net.Uri
import vendor.reactive.Deferred
import vendor.reactive.Stream

/**
 * Nullable return types let an implementation report that it has no result yet.
 */
interface ScanController {
    fun getResults(): Deferred<List<ScanItem>>?
    fun getImageUri(): Stream<Uri>?
    fun recognizeText(image: Bitmap): String?
    fun setLanguage(language: String)
    fun reset()
    fun release()
    fun isActive(): Boolean
}
