/*
 * Declares the OCR entry points: reading the installed languages, and recognition from a bitmap,
 * image URIs or stored pages, with "WithSize" variants that also take a PageSize. Each recognition
 * call takes the set of languages to use, returns an OcrResult, and may throw IOException, as may
 * reading availableLanguages and outputFile.
 */
package k.d.b.ocr

import android.graphics.Bitmap
import android.net.Uri
import app.ocr.result.OcrResult
import io.gallero.sdk.entity.OcrLanguage
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.process.PageSize
import java.io.File
import java.io.IOException

interface OcrEngine {
    @get:Throws(IOException::class)
    val availableLanguages :Set<OcrLanguage>
    @Throws(IOException::class)
    fun recognizeBitmap(bitmap: Bitmap, languages: Set<OcrLanguage>):OcrResult
    @Throws(IOException::class)
    fun recognizeUris(imageFileUris: List<Uri>, languages: Set<OcrLanguage>):OcrResult
    @Throws(IOException::class)
    fun recognizePages(pages: List<Page>, languages: Set<OcrLanguage>):OcrResult
    @Throws(IOException::class)
    fun recognizePagesWithSize( pages: List<Page>, pageSize: PageSize, languages: Set<OcrLanguage>): OcrResult
    @Throws(IOException::class)
    fun recognizeUrisWithSize(imageFileUris: List<Uri>, pageSize: PageSize, languages: Set<OcrLanguage>): OcrResult
    @get:Throws(IOException::class)
    val outputFile:File
}
