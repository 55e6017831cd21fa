/*
 * Forwards a single recognition request to the injected OcrPerformer and returns its result
 * unchanged.
 */
package app.ocr.result

import java.io.IOException

class OcrExecutor(
    private val ocrPerformer: OcrPerformer
) {
    @Throws(IOException::class)
    fun perform(): OcrResult {
        return ocrPerformer.recognize()
    }
}
