/*
 * Picks the DocumentComposer for a document from its file name, its OCR task status and whether
 * the device is charging. JPEG names go to the JPEG page composer. Pending OCR work goes to the
 * OCR engine, and everything else goes to the PDF composer. In both non-OCR paths, a document
 * whose size is above zero gets a DummyComposer instead.
 */
package io.gallero.sdk.process.composer

import io.gallero.sdk.entity.Document
import io.gallero.sdk.entity.TaskStatus
import javax.inject.Inject
import app.document.compose.ComposerFactory
import app.document.compose.DocumentComposer
import app.document.compose.JpegPageComposer
import app.document.compose.PdfComposer
import app.ocr.engine.OcrEngine
import app.battery.BatteryStatus

class DocumentComposerSelector @Inject constructor(
    private val deviceUtils: BatteryStatus,
    private val ocrComposer: OcrEngine,
    private val simpleComposer: PdfComposer,
    private val jpegComposer: JpegPageComposer
) : ComposerFactory {

    /**
     * Only a document with size 0 or less reaches jpegComposer, and the PDF selector below follows
     * the same rule.
     */
    private fun selectJpegComposer(document: Document): DocumentComposer = if (document.size > 0) ComposerFactory.DummyComposer() else jpegComposer

    private fun selectSimpleComposer(document: Document): DocumentComposer = if (document.size > 0) ComposerFactory.DummyComposer() else simpleComposer

    private fun isJpegDocument(document: Document): Boolean {
        // The check is case-insensitive: "Scan.JPG" and "a.jpeg" match, but "a.png" does not.
        return document.name.lowercase().let { it.endsWith(".jpg") || it.endsWith(".jpeg") }
    }

    override fun selectComposer(document: Document): DocumentComposer =
        if (isJpegDocument(document)) {
            selectJpegComposer(document)
        } else {
            when (document.ocrStatus) {
                TaskStatus.PENDING_FORCED -> ocrComposer
                // OCR runs here only while charging; otherwise the document is handled like one
                // with no OCR pending.
                TaskStatus.PENDING_ON_CHARGER -> if (deviceUtils.isCharging) ocrComposer else selectSimpleComposer(document)
                TaskStatus.PENDING -> ocrComposer
                else -> selectSimpleComposer(document)
            }
        }
}
