/*
 * Runs Tesseract over stored pages one at a time, writing a searchable PDF through a
 * TessPdfRenderer and collecting the text and the paragraph, line and word blocks of each page.
 * startRecognition returns a PdfOcrSession. The caller calls processNextPage until it returns
 * false and reads detectedText, paragraphs, lines and words after each call; these hold only the
 * page just processed because every call resets them. One engine and one renderer are shared by
 * all pages: beginDocument runs on the first call and endDocument after the last page. JPEG copies
 * of the pages stay in the cache until release, which also frees the native engine and renderer.
 */
package k.d.b.ocr.tess

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.RectF
import android.text.TextUtils
import app.ocr.result.OcrResultBlock
import com.googlecode.leptonica.android.Pix
import com.googlecode.leptonica.android.ReadFile
import com.googlecode.tesseract.android.ResultIterator
import com.googlecode.tesseract.android.TessBaseAPI
import com.googlecode.tesseract.android.TessPdfRenderer
import io.gallero.sdk.entity.Document
import io.gallero.sdk.entity.OcrLanguage
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.persistence.SdkFileDirectories
import io.gallero.sdk.persistence.DocumentFileStore
import io.gallero.sdk.persistence.PageManager
import org.apache.commons.io.FileUtils
import org.apache.commons.io.IOUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class TessOcrProcessor(
        private val context: Context,
        private val documentStoreStrategy: DocumentFileStore,
        private val pageFileStorage: PageManager,
        private val blobStoreStrategy: SdkFileDirectories,
        private val bitmapBinarizer: BitmapBinarizer) {

    /**
     * No page is processed here. Building the session creates the document directory and
     * initialises the engine, which is where an IOException can arise.
     */
    @Throws(IOException::class)
    fun startRecognition(
            document: Document,
            pages: Array<Page>,
            languages: Collection<OcrLanguage>,
            ocrSettings: OcrSettings): OcrSession {

        return PdfOcrSession(document, pages, languages, ocrSettings)
    }

    /**
     * Page-by-page access to a recognition run; the block and text getters reflect only the most
     * recent processNextPage call.
     */
    interface OcrSession {

        @Throws(IOException::class)
        fun processNextPage(): Boolean

        val currentPageIndex: Int

        val currentPage: Page?

        val lines: List<OcrResultBlock>

        val detectedText: String

        val paragraphs: List<OcrResultBlock>

        val words: List<OcrResultBlock>

        fun release()
    }

    /**
     * With recycle set to false the caller keeps its source bitmap, which processPage still needs
     * after binarizing.
     */
    interface BitmapBinarizer {

        fun binarize(bitmap: Bitmap, recycle: Boolean): Bitmap
    }

    /**
     * This is an inner class, so it uses the processor's document store, page manager, blob
     * directories and binarizer.
     */
    inner class PdfOcrSession @Throws(IOException::class) constructor(
            document: Document,
            private val pages: Array<Page>,
            languages: Collection<OcrLanguage>,
            private val ocrSettings: OcrSettings) : OcrSession {

        private val tessApi: TessBaseAPI
        private val pdfRenderer: TessPdfRenderer
        private var pageIndex: Int = 0
        /**
         * The paragraph, line and word lists and the text builder are replaced by resetResults at
         * the start of every processNextPage call, so they only ever hold one page's output.
         */
        private var paragraphList: MutableList<OcrResultBlock> = ArrayList()
        private var lineList: MutableList<OcrResultBlock> = ArrayList()
        private var wordList: MutableList<OcrResultBlock> = ArrayList()
        /**
         * JPEG copies written by saveRotatedPage; they are deleted only in release.
         */
        private val tempFiles = ArrayList<File>()
        var detectedTextBuilder = StringBuilder()

        init {
            // The directory is created first so the renderer can write the PDF into it.
            documentStoreStrategy.getDocumentDir(document.id).mkdirs()
            val pdfFile = documentStoreStrategy.getDocumentFile(document.id, document.name)

            this.tessApi = createTessApi(OcrLanguage.toOcrBlobNames(languages))
            // removeExtension drops the ".pdf" that createDocument adds to the name, so the
            // renderer gets the PDF path without its extension.
            this.pdfRenderer = TessPdfRenderer(tessApi, org.apache.commons.io.FilenameUtils.removeExtension(pdfFile.path))
        }

        private fun createTessApi(languageCodes: List<String>): TessBaseAPI {
            val tessBaseApi = TessBaseAPI()
            // Languages are joined with "+", e.g. ["a", "b"] becomes "a+b", and loaded from the
            // tessdata directory.
            tessBaseApi.init(blobStoreStrategy.getTessdataDirectory().toString(), TextUtils.join("+", languageCodes))
            // Automatic page segmentation with orientation and script detection.
            tessBaseApi.pageSegMode = TessBaseAPI.PageSegMode.PSM_AUTO_OSD
            return tessBaseApi
        }

        private fun createTextBlock(resultIterator: ResultIterator,
                                    pageIteratorLevel: Int, thresholdedImage: Pix?, blockType: OcrResultBlock.BlockType): OcrResultBlock {
            // A null text from the iterator becomes an empty string, so every block has text.
            val text = resultIterator.getUTF8Text(pageIteratorLevel) ?: ""
            val boundingBox = resultIterator.getBoundingBox(pageIteratorLevel)

            var boundedRect = Rect()
            var normalizedBox = RectF()
            // Only a 4-value box (left, top, right, bottom in pixels) is used; otherwise both
            // rectangles stay empty. The normalized box divides by the thresholded image size:
            // left 50 on a width of 200 gives 0.25. Without a thresholded image the normalized box
            // stays empty.
            if (boundingBox.size == 4) {
                boundedRect = Rect(boundingBox[0], boundingBox[1], boundingBox[2], boundingBox[3])
                normalizedBox = if (thresholdedImage != null)
                    RectF(boundingBox[0].toFloat() / thresholdedImage.width,
                            boundingBox[1].toFloat() / thresholdedImage.height,
                            boundingBox[2].toFloat() / thresholdedImage.width,
                            boundingBox[3].toFloat() / thresholdedImage.height)
                else
                    RectF()
            }

            return OcrResultBlock(text, normalizedBox, boundedRect, resultIterator.confidence(pageIteratorLevel), blockType)
        }

        private fun saveRotatedPage(page: Page, bitmap: Bitmap): File {
            // The temp name is "gallero_", a random part, then page.pageId plus "_rotated".
            val file = File.createTempFile("gallero_", page.pageId + ROTATED_SUFFIX, context.externalCacheDir)
            var outStream: FileOutputStream? = null
            try {
                outStream = FileOutputStream(file)
                // The unbinarized bitmap is stored as JPEG at quality 90. If externalCacheDir is
                // null, createTempFile falls back to the default temp directory.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream)
            } finally {
                // The stream is closed even when compress throws; errors on close are ignored.
                IOUtils.closeQuietly(outStream)
            }
            // Recorded so that release deletes it.
            tempFiles.add(file)
            return file
        }

        private fun collectBlocks(tessBaseAPI: TessBaseAPI,
                                  pageIteratorLevel: Int,
                                  blockType: OcrResultBlock.BlockType): List<OcrResultBlock> {

            val list = ArrayList<OcrResultBlock>()
            // The thresholded image is fetched once per level, used for normalizing boxes, and
            // recycled afterwards.
            val thresholdedImage = tessBaseAPI.thresholdedImage
            val it = tessBaseAPI.resultIterator
            // begin() moves to the first element, and each next(level) moves to the next block at
            // this level until it returns false.
            it.begin()
            list.add(createTextBlock(it, pageIteratorLevel, thresholdedImage, blockType))
            while (it.next(pageIteratorLevel)) {
                list.add(createTextBlock(it, pageIteratorLevel, thresholdedImage, blockType))
            }
            // Frees the native iterator; a new one is taken for every level.
            it.delete()
            thresholdedImage?.recycle()
            return list
        }

        private fun processPage(tessBaseAPI: TessBaseAPI,
                                tessPdfRenderer: TessPdfRenderer, page: Page, result: StringBuilder) {


            // The DOCUMENT image is preferred and the ORIGINAL is the fallback. If neither exists,
            // the page adds nothing to the text, the lists or the PDF, but processNextPage still
            // counts it as processed.
            var documentImageFile = File(pageFileStorage.getPageImageUri(page.pageId, PageManager.PageImageType.DOCUMENT).path);
            val originalImageFile = File(pageFileStorage.getPageImageUri(page.pageId, PageManager.PageImageType.ORIGINAL).path);
            if (!documentImageFile.exists()) documentImageFile = originalImageFile
            if (!documentImageFile.exists()) return

            val bitmap = BitmapFactory.decodeFile(documentImageFile.path)
            var pix: Pix? = null
            // Recognition uses the binarized copy when enabled, while the original bitmap is kept
            // for the JPEG whose path is passed to addPageToDocument.
            if (ocrSettings.binarizeImage) {
                val binarized = bitmapBinarizer.binarize(bitmap, false)
                pix = ReadFile.readBitmap(binarized)
                binarized.recycle()
            } else {
                pix = ReadFile.readBitmap(bitmap)
            }
            val rotatedImage = saveRotatedPage(page, bitmap);
            tessBaseAPI.addPageToDocument(pix, rotatedImage.path, tessPdfRenderer)
            // After addPageToDocument the engine holds this page's recognition, so its text is
            // appended here and the block iterators below read the same result.
            result.append(tessBaseAPI.utF8Text)

            // The same page result is walked three times, once for each level.
            paragraphList.addAll(collectBlocks(tessBaseAPI, TessBaseAPI.PageIteratorLevel.RIL_PARA, OcrResultBlock.BlockType.PARAGRAPH))
            lineList.addAll(collectBlocks(tessBaseAPI, TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE, OcrResultBlock.BlockType.LINE))
            wordList.addAll(collectBlocks(tessBaseAPI, TessBaseAPI.PageIteratorLevel.RIL_WORD, OcrResultBlock.BlockType.WORD))

            // The native Pix and the bitmap are freed once all blocks have been collected.
            pix!!.recycle()
            bitmap.recycle()
        }

        private fun resetResults() {
            detectedTextBuilder = StringBuilder()
            paragraphList = ArrayList()
            lineList = ArrayList()
            wordList = ArrayList()
        }

        /**
         * forceDelete throws if a file cannot be deleted, which stops the loop before the engine
         * is ended. After end() and recycle() the session cannot be used again.
         */
        override fun release() {
            for (tempFile in tempFiles) {
                FileUtils.forceDelete(tempFile)
            }
            tempFiles.clear()
            tessApi.end()
            pdfRenderer.recycle()
        }

        override val currentPage: Page?
            get() {
                // This is the next page to process, not the last one processed. After the first
                // call pageIndex is 1, so currentPage is pages[1] while currentPageIndex is 0; it
                // becomes null once every page is done.
                return if (pageIndex < pages.size)
                    pages[pageIndex]
                else
                    null
            }

        // index of the page handled by the last processNextPage() call
        override val currentPageIndex: Int
            get() {
                return pageIndex - 1
            }

        @Throws(IOException::class)
        override fun processNextPage(): Boolean {
            // Resetting first means a call that returns false leaves every result list and the
            // text empty.
            resetResults()

            // The PDF is begun only on the first call.
            if (pageIndex == 0) {
                tessApi.beginDocument(pdfRenderer)
            }

            if (pageIndex >= pages.size) {
                return false
            }

            val page = pages[pageIndex]
            processPage(tessApi, pdfRenderer, page, detectedTextBuilder)

            // The PDF is finished within the call for the last page. With 3 pages, calls 1 to 3
            // return true, endDocument runs during call 3, and call 4 returns false.
            if (pageIndex == pages.size - 1) {
                tessApi.endDocument(pdfRenderer)
            }

            pageIndex++
            return true
        }

        override val lines: List<OcrResultBlock>
            get() {
                return lineList
            }

        override val detectedText: String
            get() {
                return detectedTextBuilder.toString()
            }

        override val paragraphs: List<OcrResultBlock>
            get() {
                return paragraphList
            }

        override val words: List<OcrResultBlock>
            get() {
                return wordList
            }
    }

    private companion object {

        const val ROTATED_SUFFIX = "_rotated"
    }

}
