/*
 * Declares scanner operations: reactive results and image URIs, bitmap text recognition, language
 * choice, reset, release and activity status.
 */
package de.quaneza.scanlib

import android.graphics.Bitmap
import android.net.Uri
import io.reactivex.Observable
import io.reactivex.Single

interface ScanController {
    fun getResults(): Single<List<ScanItem>>?
    fun getImageUri(): Observable<Uri>?

    fun recognizeText(image: Bitmap): String?
    fun setLanguage(language: String)
    fun reset()
    fun release()
    fun isActive(): Boolean
}
