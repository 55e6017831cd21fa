/*
 * Holds shared string and integer constants: MIME types, file extensions, a file-name prefix,
 * tags, two quality levels and two key names.
 */
package app.constants

object AppConstants {

    // FILE FORMATS

    const val pdfMimeType = "application/pdf"
    const val jpegMimeType = "image/jpeg"

    const val pdfExtension = ".pdf"
    const val jpgExtension = ".jpg"
    const val jpegExtension = ".jpeg"


    // FILE NAME PREFIX

    const val filePrefix = "gallero_"


    const val ocrTag = "OCR"
    const val loaderTag = "Loader"
    const val galleroTag = "Gallero"


    /**
     * The two quality levels differ by ten points, so callers choose between the higher and lower
     * setting by name.
     */
    const val fullQuality = 100
    const val reducedQuality = 90


    /**
     * These two names are lookup keys, not values; the stored license key and blob path live under
     * them.
     */
    const val licenseKeyPrefKey = "GALLERO_SDK_LICENSE_KEY"
    const val ocrBlobsPathKey = "GALLERO_SDK_OCR_BLOBS_PATH"
}
