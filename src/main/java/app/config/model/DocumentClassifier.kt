/*
 * Declares one operation that turns an OcrResult into a DocumentProcessingResult.
 */
package app.config.model

interface DocumentClassifier {

    fun classify(ocrResult: OcrResult): DocumentProcessingResult
}
