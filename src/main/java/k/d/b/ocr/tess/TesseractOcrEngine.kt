/*
 * Runs Tesseract over either one bitmap or a list of stored page images and returns one OCRPage
 * per recognized image, each with its full text plus paragraph, line and word blocks. recognize()
 * checks the OCR license, then startRecognition and recognizeInput build one TessBaseAPI with the
 * requested languages. The bitmap path or the pages path feeds that engine image by image and
 * shuts it down when done. Images are binarized first when the settings ask for it. Results are
 * wrapped with a new empty Document and no file, and an IOException yields the empty result
 * instead.
 */
package k.d.b.ocr.tess

import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.RectF
import android.os.SystemClock
import android.text.TextUtils
import app.device.logging.LoggerFactory
import app.ocr.result.OcrPerformer
import app.ocr.result.OcrResult
import app.ocr.result.OcrResultBlock
import com.googlecode.leptonica.android.Pix
import com.googlecode.tesseract.android.ResultIterator
import com.googlecode.tesseract.android.TessBaseAPI
import io.gallero.sap.SapManager
import io.gallero.sap.SdkFeature
import io.gallero.sdk.entity.Document
import io.gallero.sdk.entity.OcrLanguage
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.persistence.PageManager
import io.gallero.sdk.persistence.SdkFileDirectories
import java.io.File
import java.io.IOException

/**
 * Perform ocr on many pages creating list of ocr results per page.
 */
class TesseractOcrEngine constructor(
    private val sapManager: SapManager,
    private val languages: Set<OcrLanguage>,
    private val blobStoreStrategy: SdkFileDirectories,
    private val pageFileStorage: PageManager,
    private val ocrSettings: OcrSettings,
    private val bitmapBinarizer: TessOcrProcessor.BitmapBinarizer,
    private val input: OcrInput
) : OcrPerformer {

    private val logger = LoggerFactory.getLogger()

    private fun createTesseract(languages: List<String>): TessBaseAPI {
        val tesseract = TessBaseAPI()
        // Language blob names are joined with '+', so names a and b are loaded together as "a+b"
        // from the tessdata directory.
        tesseract.init(blobStoreStrategy.getTessdataDirectory().toString(), TextUtils.join("+", languages))
        tesseract.pageSegMode = 1
        return tesseract
    }

    private fun readPageResult(tessBaseAPI: TessBaseAPI): OcrResult.OCRPage {
        // Each collectBlocks call below fetches and recycles its own thresholded image and
        // iterator, so the three levels are read separately from the same recognized image.
        val detectedText = tessBaseAPI.utF8Text
        val paragraphs = collectBlocks(tessBaseAPI, TessBaseAPI.PageIteratorLevel.RIL_PARA, OcrResultBlock.BlockType.PARAGRAPH)
        val lines = collectBlocks(tessBaseAPI, TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE, OcrResultBlock.BlockType.LINE)
        val words = collectBlocks(tessBaseAPI, TessBaseAPI.PageIteratorLevel.RIL_WORD, OcrResultBlock.BlockType.WORD)
        return OcrResult.OCRPage(detectedText, paragraphs, lines, words)
    }

    private fun recognizeInput(input: OcrInput, languages: Set<OcrLanguage>): OcrResult {
        val tesseractLanguages = OcrLanguage.toOcrBlobNames(languages)
        val tesseract = createTesseract(tesseractLanguages)
        // The when covers only the bitmap and pages inputs, and both paths end the tesseract
        // instance when they finish.
        val pages = when (input) {
            is OcrBitmapInput -> recognizeBitmap(tesseract, input)
            is OcrPagesInput -> recognizePages(input, tesseract)
        }
        return OcrResult(Document(), null, pages)
    }

    private fun readBlock(
        resultIterator: ResultIterator, pageIteratorLevel: Int,
        thresholdedImage: Pix?, blockType: OcrResultBlock.BlockType
    ): OcrResultBlock {
        // Missing text becomes an empty string. If the bounding box does not hold exactly four
        // values, both boxes stay empty.
        val text = resultIterator.getUTF8Text(pageIteratorLevel) ?: ""
        val blockBoundingBox = resultIterator.getBoundingBox(pageIteratorLevel)
        var box = Rect()
        var normalizedBoundingBox = RectF()
        if (blockBoundingBox.count() == 4) {
            box = Rect(blockBoundingBox[0], blockBoundingBox[1], blockBoundingBox[2], blockBoundingBox[3])
            if (thresholdedImage != null) {
                // Divides pixel coordinates by the thresholded image size to get fractions; a box
                // of 100,50,300,150 on a 1000 by 500 image becomes 0.1,0.1,0.3,0.3. Without a
                // thresholded image only the pixel box is filled.
                normalizedBoundingBox = RectF(
                    blockBoundingBox[0].toFloat() / thresholdedImage.width,
                    blockBoundingBox[1].toFloat() / thresholdedImage.height,
                    blockBoundingBox[2].toFloat() / thresholdedImage.width,
                    blockBoundingBox[3].toFloat() / thresholdedImage.height
                )
            }
        }
        val confidence = resultIterator.confidence(pageIteratorLevel)
        return OcrResultBlock(text, normalizedBoundingBox, box, confidence, blockType)
    }

    private fun resolvePageFile(page: Page): File {
        val documentImage = File(pageFileStorage.getPageImageUri(page.pageId, PageManager.PageImageType.DOCUMENT).path)
        val originalImage = File(pageFileStorage.getPageImageUri(page.pageId, PageManager.PageImageType.ORIGINAL).path)
        // Prefers the document image and falls back to the original; if neither exists, the caller
        // skips the page.
        return if (documentImage.exists()) documentImage else originalImage
    }

    private fun collectBlocks(
        tessBaseAPI: TessBaseAPI, pageIteratorLevel: Int, blockType: OcrResultBlock.BlockType
    ): MutableList<OcrResultBlock> {
        val result = mutableListOf<OcrResultBlock>()
        val thresholdedImage: Pix? = tessBaseAPI.thresholdedImage
        val resultIterator = tessBaseAPI.resultIterator
        // The first block is read right after begin and before any next, so every level yields at
        // least one block, even for a page with no text.
        resultIterator.begin()
        result.add(readBlock(resultIterator, pageIteratorLevel, thresholdedImage, blockType))
        while (resultIterator.next(pageIteratorLevel)) {
            result.add(readBlock(resultIterator, pageIteratorLevel, thresholdedImage, blockType))
        }
        // Both handles are released before returning, since every collectBlocks call obtains new
        // ones.
        resultIterator.delete()
        thresholdedImage?.recycle()
        return result
    }

    private fun recognizeBitmap(tessBaseAPI: TessBaseAPI, input: OcrBitmapInput): List<OcrResult.OCRPage> {
        return try {
            // Here the bitmap is binarized with false as the second argument, while page images
            // pass true. The binarized bitmap is recycled right after setImage.
            if (ocrSettings.binarizeImage) {
                val binarizedBitmap = bitmapBinarizer.binarize(input.bitmap, false)
                tessBaseAPI.setImage(binarizedBitmap)
                binarizedBitmap.recycle()
            } else {
                tessBaseAPI.setImage(input.bitmap)
            }
            listOf(readPageResult(tessBaseAPI))
        } finally {
            // end() runs even when recognition throws, so each recognizeInput call needs a new
            // engine, which createTesseract provides.
            tessBaseAPI.end()
        }
    }

    private fun recognizePages(input: OcrPagesInput, tessBaseAPI: TessBaseAPI): List<OcrResult.OCRPage> {
        val pages = ArrayList<OcrResult.OCRPage>()
        val pagesSnapshot = input.pages
        try {
            // One engine serves all pages in order. Pages whose files are missing are skipped, so
            // the result can hold fewer pages than the input: three pages with one missing file
            // give two OCRPages.
            for (page in pagesSnapshot) {
                val pageFile = resolvePageFile(page)
                if (pageFile.exists()) {
                    if (ocrSettings.binarizeImage){
                        val original = BitmapFactory.decodeFile(pageFile.absolutePath)
                        val binarizedBitmap = bitmapBinarizer.binarize(original, true)
                        tessBaseAPI.setImage(binarizedBitmap)
                        binarizedBitmap.recycle()
                    } else {
                        // Without binarization the file is handed straight to Tesseract instead of
                        // being decoded into a bitmap here.
                        tessBaseAPI.setImage(pageFile)
                    }
                    pages.add(readPageResult(tessBaseAPI))
                }
            }
        } finally {
            tessBaseAPI.end()
        }
        return pages
    }

    private fun logElapsed(ocrStartedMillis: Long) {
        val elapsed = SystemClock.elapsedRealtime() - ocrStartedMillis
        // Elapsed milliseconds are shown as float seconds, so 2500 ms is logged as 2.5 sec.
        logger.log("OCR", "Ocr total: " + elapsed / 1000.0f + " sec")
    }

    private fun startRecognition(input: OcrInput, languages: Set<OcrLanguage>): OcrResult {
        logger.log("OCR", "Starting OCR with languages: $languages")
        return recognizeInput(input, languages)
    }

    override fun recognize(): OcrResult {
        var result = OcrResult(null, null, emptyList())
        // A failed license check returns the empty result at once, with no timing or logging.
        if (!sapManager.checkLicenseStatus(SdkFeature.OCR)) {
            return result
        }

        val ocrStartedMillis = SystemClock.elapsedRealtime()
        try {
            result = startRecognition(input, languages)
        } catch (exception: IOException) {
            logger.logException(exception)
        }
        logElapsed(ocrStartedMillis)
        return result
    }
}
