/*
 * Turns the labels from every page's classifier results into OcrWarning objects with localized
 * titles and details. Results from all URIs are merged into one list, so each warning is added at
 * most once per call, however many pages carry the label. The missing-page warning is checked on
 * its own. For laboratory labels, the third-party warning wins, and the own-laboratory warning is
 * added only when no third-party label exists. Every warning is created with isForced false, and
 * the list order follows the checks: missing page first, then the laboratory warning.
 */
package de.quaneza.mobile.main.documents.p1

import android.content.Context
import android.net.Uri
import app.config.model.DocumentProcessingResult
import de.quaneza.data.common.OcrWarning
import de.quaneza.mobile.R
import de.quaneza.scanlib.classification.ClassificationAnalyzer

class OcrWarningFactory(private val context: Context) : ClassificationAnalyzer {
    override fun classify(listOfResults: Map<Uri, List<DocumentProcessingResult>>): List<OcrWarning> {
        // Which page a result came from is lost here; only whether a label is present matters.
        val uids = listOfResults.values.flatten()
        val ocrWarnings = mutableListOf<OcrWarning>()
        uids.find {
            it.label == MissingPageDetector.MISSING_PAGE_TYPE
        }?.let {
            ocrWarnings.add(
                OcrWarning(
                    type = MissingPageDetector.MISSING_PAGE_TYPE,
                    isForced = false,
                    title = context.resources.getString(R.string.Document_Ocr_MissingPage_Title),
                    detail = context.resources.getString(R.string.Document_Ocr_MissingPage_Detail)
                )
            )
        }
        // The elvis below works because ocrWarnings.add returns a non-null Boolean, so the
        // own-laboratory lookup runs only when this find returns null.
        uids.find {
            it.label == LaboratoryResultParser.THIRD_PARTY_LABOR
        }?.let {
            ocrWarnings.add(
                OcrWarning(
                    type = LaboratoryResultParser.THIRD_PARTY_LABOR,
                    isForced = false,
                    title = context.resources.getString(R.string.Document_Ocr_ThirdParty_Laboratory_Title),
                    detail = context.resources.getString(R.string.Document_Ocr_ThirdParty_Laboratory_Detail)
                )
            )
        } ?: uids.find {
            it.label == LaboratoryResultParser.OWN_LABOR
        }?.let {
            ocrWarnings.add(
                OcrWarning(
                    type = LaboratoryResultParser.OWN_LABOR,
                    isForced = false,
                    title = context.resources.getString(R.string.Document_Ocr_Laboratory_Title),
                    detail = context.resources.getString(R.string.Document_Ocr_Laboratory_Detail)
                )
            )
        }
        return ocrWarnings
    }
}
