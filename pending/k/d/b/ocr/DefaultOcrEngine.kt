package k.d.b.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import app.blob.BlobDownloader
import app.device.UriPathResolver
import app.scanner.core.ocr.result.OcrResult
import app.scanner.core.ocr.result.TextRecognition
import io.gallero.sdk.entity.Document
import io.gallero.sdk.entity.c_2
import io.gallero.sdk.entity.d_2
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.persistence.l_2
import io.gallero.sdk.process.f_2
import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * Every recognize call first checks the languages against those the blob downloader has installed.
 * URI inputs are decoded and stored as pages before recognition.
 */
class DefaultOcrEngine(private val context: Context,
                       private val textRecognition: TextRecognition,
                       private val blobManager:BlobDownloader,
                       private val pageFileStorage: l_2) : OcrEngine {


    /**
     * O gets a fresh random UUID and P is O with ".pdf" appended, so separate calls get separate
     * document names.
     */
    private fun createDocument(): Document {
        val document = Document()
        document.O = UUID.randomUUID().toString()
        document.P = document.O + ".pdf"
        document.U = d_2.PENDING

        return document
    }

    /**
     * Set difference: the requested languages missing from availableLanguages. An empty request
     * always passes. The installed set is re-read on every check.
     */
    private fun checkLanguagesAvailable(languages: Set<c_2>) {
        val unavailableCodes = languages.minus(availableLanguages)
        if (unavailableCodes.isNotEmpty())
            throw UnavailableLanguageException("$unavailableCodes Provided set of languages was not presented on device")
    }

    override val availableLanguages: Set<c_2>
        @Throws(IOException::class)
        get() {
            return blobManager.installedLanguages
        }

    @Throws(IOException::class)
    override fun recognizeBitmap(bitmap: Bitmap, languages: Set<c_2>): OcrResult {
        checkLanguagesAvailable(languages)
        return  textRecognition.recognizeBitmap(bitmap, languages).finish()
    }

    @Throws(IOException::class)
    override fun recognizeUris(imageFileUris: List<Uri>, languages: Set<c_2>): OcrResult {
        checkLanguagesAvailable(languages)
        val pages = ArrayList<Page>(imageFileUris.size)
        // Produces one Page per URI, in input order.
        for (uri in imageFileUris) {
            val bitmap = BitmapFactory.decodeFile(UriPathResolver.getPath(context, uri))
            val pageId = pageFileStorage.e(bitmap)
            pages.add(Page(pageId))
        }
        return textRecognition.recognizePages( pages, languages).finish()
    }

    @Throws(IOException::class)
    override fun recognizePages(pages: List<Page>, languages: Set<c_2>):  OcrResult {
        checkLanguagesAvailable(languages)
        return textRecognition.recognizePages( pages, languages).finish()
    }

    @Throws(IOException::class)
    override fun recognizePagesWithSize( pages: List<Page>, pageSize: f_2, languages: Set<c_2>): OcrResult {
        checkLanguagesAvailable(languages)
        // A new document for this call, used as the recognition target.
        val document = createDocument()
        return textRecognition.recognizePagesIntoDocument(document, pages, languages ).finish()
    }

    @Throws(IOException::class)
    override fun recognizeUrisWithSize(imageFileUris: List<Uri>, pageSize: f_2, languages: Set<c_2>): OcrResult {
        checkLanguagesAvailable(languages)
        val pages = ArrayList<Page>(imageFileUris.size)
        for (uri in imageFileUris) {
            val bitmap = BitmapFactory.decodeFile(UriPathResolver.getPath(context, uri))
            val pageId = pageFileStorage.e(bitmap)
            pages.add(Page(pageId))
        }
        val document = createDocument()
        return textRecognition.recognizePagesIntoDocument(document,pages, languages ).finish()
    }

    /**
     * Returns the OCR blobs directory itself, not a file for this call.
     */
    override val outputFile: File
        @Throws(IOException::class)
        get() {
            return blobManager.ocrBlobsDirectory
        }
}
