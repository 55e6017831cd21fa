/*
 * Returns an empty OCR result holding a new blank Document; the optional license check runs, but
 * its outcome does not change what is returned.
 */
package k.d.b.ocr.tess

import app.ocr.result.OcrPerformer
import app.ocr.result.OcrResult
import io.gallero.sap.SapManager
import io.gallero.sap.SdkFeature
import io.gallero.sdk.entity.Document
import java.io.IOException

class EmptyOcrEngine(private val sapManager: SapManager? = null) : OcrPerformer {
    @Throws(IOException::class)
    override fun recognize(): OcrResult {
        sapManager?.checkLicenseStatus(SdkFeature.OCR)
        return OcrResult(Document(), null, ArrayList())
    }
}
