/*
 * Abstracts a recognition step that returns an OcrResult or throws IOException.
 */
package app.ocr.result

import java.io.IOException

interface OcrPerformer {
    @Throws(IOException::class)
    fun recognize(): OcrResult
}
