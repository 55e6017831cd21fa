/*
 * Holds recognition output: an optional sandwiched PDF document and its file, plus per-page text
 * with paragraph, line and word blocks.
 */
package app.ocr.result

import io.gallero.sdk.entity.Document
import java.io.File

data class OcrResult(
    val sandwichedPdfDocument: Document? = null,
    val sandwichedPdfDocumentFile: File? = null,
    val ocrPages: List<OCRPage> = emptyList()
) {
    data class OCRPage(
        val text: String,
        val paragraphs: List<OcrResultBlock>,
        val lines: List<OcrResultBlock>,
        val words: List<OcrResultBlock>
    )

    /**
     * Joins the page texts in list order with no separator; an empty page list yields an empty
     * string.
     */
    fun getText(): String {
        val sb = StringBuilder()
        ocrPages.forEach { ocrPage ->
            sb.append(ocrPage.text)
        }
        return sb.toString()
    }
}
