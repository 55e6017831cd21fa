/*
 * Labels OCR text from a laboratory document by keyword matching on the lowercased text. Text
 * containing the third-party marker gets THIRD_PARTY_LABOR, text containing a lab keyword or
 * matching the material-plus-lab abbreviation gets OWN_LABOR, and anything else gets a null label.
 * OcrWarningFactory reads these labels back.
 */
package de.quaneza.mobile.main.documents.p1

import app.config.model.DocumentClassifier
import app.config.model.DocumentProcessingResult
import app.config.model.OcrResult

class LaboratoryResultParser : DocumentClassifier {
    override fun classify(ocrResult: OcrResult): DocumentProcessingResult {
        val normalizedText = ocrResult.detectedText.lowercase()
        // This check must come first: the marker string itself contains "labor", so the OWN_LABOR
        // branch would match it too.
        val isConsideredThirdPartyLaboratory = normalizedText.contains(THIRD_PARTY_MARKER)
        return when {
            isConsideredThirdPartyLaboratory -> DocumentProcessingResult(THIRD_PARTY_LABOR)
            normalizedText.findAnyOf(LABOR_KEYWORDS) != null || MATERIAL_PATTERN.containsMatchIn(normalizedText) ->
                DocumentProcessingResult(OWN_LABOR)
            else -> DocumentProcessingResult(null)
        }
    }

    companion object {
        const val THIRD_PARTY_LABOR = "fremdlabor"
        const val OWN_LABOR = "eigenlabor"
        private const val THIRD_PARTY_MARKER = THIRD_PARTY_LABOR
        private const val THIRD_PARTY_KEY = THIRD_PARTY_LABOR
        private val LABOR_KEYWORDS = listOf("labor", "material")
        /**
         * Accepts forms such as "mat.+lab.", "mat + lab" and "mat+lab".
         */
        private val MATERIAL_PATTERN = Regex("mat\\.? ?\\+ ?lab\\.?")
    }
}
