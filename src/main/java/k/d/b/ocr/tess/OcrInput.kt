/*
 * Sealed root of the OCR input kinds; the bitmap input and the page-list input extend it.
 */
package k.d.b.ocr.tess

sealed class OcrInput {}
