/*
 * Turns the stored document processing results of each image URI into recommendations; the nested
 * no-op variant always returns an empty list.
 */
package de.quaneza.scanlib.classification

import android.net.Uri
import de.quaneza.data.common.Recommendation
import app.config.model.DocumentProcessingResult


interface ClassificationAnalyzer {
    fun classify(listOfResults: Map<Uri, List<DocumentProcessingResult>>): List<Recommendation>

    class NoOpClassificationAnalyzer : ClassificationAnalyzer {
        override fun classify(listOfResults: Map<Uri, List<DocumentProcessingResult>>): List<Recommendation> {
            return listOf()
        }
    }
}
