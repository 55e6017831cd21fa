/*
 * Names the directory that holds OCR blob files.
 */
package app.constants

object OcrConstants {
    const val ocrBlobsDir = "ocr_blobs"
}
