/*
 * Holds the scanning services as shared singletons that are created on first request and reused
 * afterwards: the SDK, the scan handler, the OCR layer, the classification provider and the
 * recommendation repository. setContext must be called before any getter has to build something,
 * because context is lateinit and reading it earlier throws. The classification provider is built
 * from the OCR layer and the same recommendation repository that getRecommendationRepository
 * returns. State saving and restoring go through these two objects.
 */
package de.quaneza.scanlib.provider

import android.content.Context
import android.os.Bundle
import app.config.model.ProcessingView
import de.quaneza.data.common.RecommendationRepository
import de.quaneza.scanlib.ScanConfig
import de.quaneza.scanlib.ScanHandler
import de.quaneza.scanlib.classification.ClassificationAnalyzer
import de.quaneza.scanlib.classification.ClassificationAnalyzerAccessor
import de.quaneza.scanlib.classification.ClassificationRepository
import de.quaneza.scanlib.classification.MlKitOcrLayer
import de.quaneza.scanlib.classification.OcrLayer
import app.constants.GalleroSdk

class ScanServices {
    companion object ServiceLocator {
        private lateinit var context: Context

        fun setContext(context: Context) {
            this.context = context
        }

        private lateinit var galleroSDK: GalleroSdk

        fun getGalleroSDK(): GalleroSdk {
            if (!::galleroSDK.isInitialized) {
                galleroSDK = GalleroSdk(context)
            }
            return galleroSDK
        }

        private lateinit var scanManager: ScanHandler

        fun getScanHandler(): ScanHandler {
            if (!::scanManager.isInitialized) {
                scanManager = ScanHandler.get(context)
            }
            return scanManager
        }

        /**
         * This is public, so a layer assigned here before the first classification request is used
         * in place of the ML Kit one.
         */
        lateinit var ocrProvider: OcrLayer

        private fun getOrCreateOcrProvider(): OcrLayer {
            if (!::ocrProvider.isInitialized) {
                val provider = MlKitOcrLayer(context)
                ocrProvider = provider
            }
            return ocrProvider
        }

        private lateinit var classificationAnalyzer: ClassificationAnalyzer

        private lateinit var classificationProvider: ProcessingView

        fun getClassificationProvider(): ProcessingView {
            if (!::classificationProvider.isInitialized) {
                // Building this also builds the OCR layer and the recommendation repository if
                // they do not exist yet.
                classificationProvider = ClassificationRepository(
                    ocrLayer = getOrCreateOcrProvider(),
                    classificationAnalyzerAccessor = object : ClassificationAnalyzerAccessor {
                        // The analyzer is read from ScanConfig on every access, so the repository
                        // always sees the current value instead of one captured at creation.
                        override val classificationAnalyzer: ClassificationAnalyzer get() {

                            return ScanConfig.ocrAnalyzer
                        }
                    },
                    recommendationRepository = getRecommendationRepository()
                )
            }
            return classificationProvider
        }

        private lateinit var recommendationRepository: RecommendationRepository

        fun getRecommendationRepository(): RecommendationRepository {
            if (!::recommendationRepository.isInitialized) {
                recommendationRepository = RecommendationRepository()
            }
            return recommendationRepository
        }

        /**
         * Only objects that already exist are touched, so release never creates anything, and the
         * fields are not cleared, so later getters return the same instances.
         */
        fun release() {
            if (::recommendationRepository.isInitialized) {
                recommendationRepository.release()
            }
            if (::classificationProvider.isInitialized) {
                classificationProvider.onStart()
            }
        }

        /**
         * Unlike saveState, this builds both objects if needed, so the context must already be
         * set; the recommendation repository is restored before the classification provider.
         */
        fun restoreState(saveInstanceState: Bundle) {
            getRecommendationRepository().restoreState(saveInstanceState)
            getClassificationProvider().restoreState(saveInstanceState)
        }

        /**
         * Objects that were never created are skipped, so saving never builds anything.
         */
        fun saveState(outState: Bundle) {
            if(::recommendationRepository.isInitialized) {
                recommendationRepository.saveState(outState)
            }
            if (::classificationProvider.isInitialized) {
                classificationProvider.saveState(outState)
            }
        }
    }
}
