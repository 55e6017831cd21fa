/*
 * Runs OCR for a bitmap, image URIs or stored pages by first checking that every requested
 * language is installed and then building a job on textRecognition and calling perform(). URI
 * inputs are decoded to bitmaps, registered with the page manager to get page IDs, and wrapped as
 * Page objects in list order. The "WithSize" variants also create a new pending Document for each
 * call and pass it to createForDocument. No state is kept between calls: every check reads the
 * installed languages again through the blob downloader, so any call can fail with an IOException
 * before recognition starts.
 */
package k.d.b.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import app.blob.BlobDownloader
import app.device.UriPathResolver
import app.ocr.result.OcrResult
import app.ocr.result.OcrEngine as TextRecognition
import io.gallero.sdk.entity.Document
import io.gallero.sdk.entity.OcrLanguage
import io.gallero.sdk.entity.TaskStatus
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.persistence.PageManager
import io.gallero.sdk.process.PageSize
import java.io.File
import java.io.IOException
import java.util.UUID

class DefaultOcrEngine(private val context: Context,
                       private val textRecognition: TextRecognition,
                       private val blobManager:BlobDownloader,
                       private val pageFileStorage: PageManager) : OcrEngine {


    /**
     * id gets a fresh random UUID and name is id with ".pdf" appended, so separate calls get separate
     * document names.
     */
    private fun createDocument(): Document {
        val document = Document()
        document.id = UUID.randomUUID().toString()
        document.name = document.id + ".pdf"
        // A new document always starts as PENDING; recognition results are not reflected here.
        document.ocrStatus = TaskStatus.PENDING

        return document
    }

    private fun checkLanguagesAvailable(languages: Set<OcrLanguage>) {
        // Set difference of requested minus installed languages: requesting {A, B} with only {A}
        // installed leaves {B}, and that set leads the exception message. An empty request always
        // passes.
        val unavailableCodes = languages.minus(availableLanguages)
        if (unavailableCodes.isNotEmpty())
            // UnavailableLanguageException extends IllegalArgumentException, so it is unchecked
            // and is thrown before any file is decoded or any job is created.
            throw UnavailableLanguageException("$unavailableCodes Provided set of languages was not presented on device")
    }

    override val availableLanguages: Set<OcrLanguage>
        @Throws(IOException::class)
        get() {
            // Not cached: every read, including each language check, asks the blob downloader
            // again.
            return blobManager.getInstalledLanguages()
        }

    @Throws(IOException::class)
    override fun recognizeBitmap(bitmap: Bitmap, languages: Set<OcrLanguage>): OcrResult {
        checkLanguagesAvailable(languages)
        return  textRecognition.createForBitmap(bitmap, languages).perform()
    }

    @Throws(IOException::class)
    override fun recognizeUris(imageFileUris: List<Uri>, languages: Set<OcrLanguage>): OcrResult {
        checkLanguagesAvailable(languages)
        // Capacity is presized to the URI count because each URI yields exactly one Page.
        val pages = ArrayList<Page>(imageFileUris.size)
        for (uri in imageFileUris) {
            // Each URI is resolved to a file path and decoded in full; the resulting page IDs keep
            // the order of imageFileUris, so page order in the result follows the input list.
            val bitmap = BitmapFactory.decodeFile(UriPathResolver.getPath(context, uri))
            val pageId = pageFileStorage.createPageId(bitmap)
            pages.add(Page(pageId))
        }
        return textRecognition.createForPages( pages, languages).perform()
    }

    @Throws(IOException::class)
    override fun recognizePages(pages: List<Page>, languages: Set<OcrLanguage>):  OcrResult {
        checkLanguagesAvailable(languages)
        return textRecognition.createForPages( pages, languages).perform()
    }

    @Throws(IOException::class)
    override fun recognizePagesWithSize( pages: List<Page>, pageSize: PageSize, languages: Set<OcrLanguage>): OcrResult {
        checkLanguagesAvailable(languages)
        // A fresh document with a random ID is made for every call, so repeated calls never share
        // a document name.
        val document = createDocument()
        return textRecognition.createForDocument(document, pages, languages ).perform()
    }

    @Throws(IOException::class)
    override fun recognizeUrisWithSize(imageFileUris: List<Uri>, pageSize: PageSize, languages: Set<OcrLanguage>): OcrResult {
        checkLanguagesAvailable(languages)
        val pages = ArrayList<Page>(imageFileUris.size)
        for (uri in imageFileUris) {
            val bitmap = BitmapFactory.decodeFile(UriPathResolver.getPath(context, uri))
            val pageId = pageFileStorage.createPageId(bitmap)
            pages.add(Page(pageId))
        }
        val document = createDocument()
        return textRecognition.createForDocument(document,pages, languages ).perform()
    }

    override val outputFile: File
        @Throws(IOException::class)
        get() {
            // This returns the OCR blobs directory that the blob downloader reports, not a single
            // result file.
            return blobManager.getOcrBlobsDirectory()
        }
}
