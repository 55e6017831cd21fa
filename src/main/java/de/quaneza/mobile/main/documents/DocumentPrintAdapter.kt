/*
 * Hands a PDF held in memory to the Android print framework, which calls onLayout for the
 * document's name, type and page count and then onWrite for the bytes. The adapter keeps no state
 * beyond its three constructor values.
 */
package de.quaneza.mobile.main.documents

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import java.io.FileOutputStream
import java.io.IOException

/**
 * Prints a PDF document as it is: [data] are its bytes, [pageCount] its pages and [name] the file
 * name the print job shows.
 */
class DocumentPrintAdapter(
    private val name: String,
    private val pageCount: Int,
    private val data: ByteArray
) : PrintDocumentAdapter() {

    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes,
        cancellationSignal: CancellationSignal?,
        callback: LayoutResultCallback,
        extras: Bundle?
    ) {
        // A null signal counts as not cancelled, because the safe call yields null and null is not
        // true.
        if (cancellationSignal?.isCanceled == true) {
            callback.onLayoutCancelled()
            return
        }
        // A count of 0 or less is reported as unknown, so pageCount 3 gives 3 pages and 0 gives
        // PAGE_COUNT_UNKNOWN.
        val info = PrintDocumentInfo.Builder(name)
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
            .setPageCount(if (pageCount > 0) pageCount else PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
            .build()
        // The changed flag is true on the first layout, where oldAttributes is null, and whenever
        // the attributes differ.
        callback.onLayoutFinished(info, newAttributes != oldAttributes)
    }

    override fun onWrite(
        pages: Array<out PageRange>?,
        destination: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal?,
        callback: WriteResultCallback
    ) {
        try {
            // use closes the stream even when write throws; the whole array is written whatever
            // ranges pages names.
            FileOutputStream(destination.fileDescriptor).use { it.write(data) }
            callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        } catch (e: IOException) {
            callback.onWriteFailed(e.message)
        }
    }
}
