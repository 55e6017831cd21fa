package app.ui

/**
 * The ".jpg" check is case-sensitive; ".JPG" or ".jpeg" yield PDF.
 */
object MimeTypes {
    /**
     * Returns the MIME type for the given file name.
     *
     * @param name The file name or path
     * @return JPEG MIME for ".jpg" names, otherwise PDF MIME.
     */
    @JvmStatic
    fun mimeTypeFor(name: String): String =
        if (name.endsWith(".jpg")) {
            "image/jpeg"
        } else {
            "application/pdf"
        }
}
