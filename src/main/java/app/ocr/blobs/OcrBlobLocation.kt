/*
 * Reads the OCR blob location from shared preferences as a Uri, defaulting to "ocr_blobs".
 */
package app.ocr.blobs

import android.content.SharedPreferences
import android.net.Uri

class OcrBlobLocation(preferences: SharedPreferences) {
    internal val blobPath: Uri = Uri.parse(preferences.getString("GALLERO_SDK_OCR_BLOBS_PATH", "ocr_blobs"))
}
