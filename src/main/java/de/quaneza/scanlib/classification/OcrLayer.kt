/*
 * Abstracts text recognition on an image URI and reports whether a recognition is still pending.
 */
package de.quaneza.scanlib.classification

import android.net.Uri
import app.config.model.OcrResult
import io.reactivex.Single

interface OcrLayer {
    val hasPendingTask: Boolean

    fun recognize(uri: Uri): Single<OcrResult>
}
