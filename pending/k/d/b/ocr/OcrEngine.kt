package k.d.b.ocr

import android.graphics.Bitmap
import android.net.Uri
import app.scanner.core.ocr.result.OcrResult
import io.gallero.sdk.entity.c_2
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.process.f_2
import java.io.File
import java.io.IOException

/**
 * OCR over a bitmap, image URIs or stored pages. Every call takes the set of requested languages
 * and may throw IOException.
 */
interface OcrEngine {
    @get:Throws(IOException::class)
    val availableLanguages :Set<c_2>
    @Throws(IOException::class)
    fun recognizeBitmap(bitmap: Bitmap, languages: Set<c_2>):OcrResult
    @Throws(IOException::class)
    fun recognizeUris(imageFileUris: List<Uri>, languages: Set<c_2>):OcrResult
    @Throws(IOException::class)
    fun recognizePages(pages: List<Page>, languages: Set<c_2>):OcrResult
    @Throws(IOException::class)
    fun recognizePagesWithSize( pages: List<Page>, pageSize: f_2, languages: Set<c_2>): OcrResult
    @Throws(IOException::class)
    fun recognizeUrisWithSize(imageFileUris: List<Uri>, pageSize: f_2, languages: Set<c_2>): OcrResult
    @get:Throws(IOException::class)
    val outputFile:File
}
