/*
 * Unchecked error raised when requested OCR languages are not installed.
 */
package k.d.b.ocr

class UnavailableLanguageException(msg: String) : IllegalArgumentException(msg) {
}
