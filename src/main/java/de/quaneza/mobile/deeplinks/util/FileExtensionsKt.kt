/*
 * Helpers for files: readBytes returns the file's whole content as a byte array, and
 * saveBitmapAsPdf writes one bitmap into the receiver file as a single-page PDF.
 */
package de.quaneza.mobile.deeplinks.util

import android.graphics.Bitmap
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlin.io.readBytes as readFileBytes

/**
 * The aliased import lets the body reach the standard-library reader instead of this extension
 * with the same name.
 */
fun File.readBytes(): ByteArray = readFileBytes()

internal fun File.saveBitmapAsPdf(bmp: Bitmap) {
    var bos: ByteArrayOutputStream? = null
    var document: PdfDocument? = null
    var fos: FileOutputStream? = null
    try {
        bos = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 70, bos)
        document = PdfDocument()
        // The page size equals the bitmap's pixel size, so the bitmap drawn at 0,0 fills the page
        // exactly; e.g. a 1080x2400 bitmap gives a 1080x2400 page.
        val pageInfo = PdfDocument.PageInfo.Builder(bmp.width, bmp.height, 1).create()
        val page = document.startPage(pageInfo)
        val canvas = page.canvas
        val paint = null
        canvas.drawBitmap(bmp, 0f, 0f, paint)
        document.finishPage(page)
        fos = FileOutputStream(this)
        document.writeTo(fos)
        // The bitmap is recycled only after a successful write, so callers must not draw it
        // afterwards.
        bmp.recycle()
    } finally {
        // Closing in finally releases the document and streams even when a step throws; each is
        // null-checked because the failure may happen before it is created.
        document?.close()
        fos?.close()
        bos?.close()
    }
}
