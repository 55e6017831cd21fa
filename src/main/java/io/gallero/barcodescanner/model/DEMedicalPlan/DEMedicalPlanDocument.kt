package io.gallero.barcodescanner.model.DEMedicalPlan

import io.gallero.barcodescanner.model.BarCodeFormattedResult

/**
 * The "DEMedicalPlan" document that BarCodeItem parses from the native JSON.
 */
class DEMedicalPlanDocument : BarCodeFormattedResult(DOCUMENT_FORMAT) {
    companion object {
        const val DOCUMENT_FORMAT = "DEMedicalPlan"
    }
}
