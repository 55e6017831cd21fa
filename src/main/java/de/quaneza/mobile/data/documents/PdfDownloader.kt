/*
 * Downloads a document's aggregate PDF through the gateway and streams its progress.
 * getAggregatePdf builds a replaying Observable whose subscription runs downloadPdf on the single
 * scheduler. downloadPdf reads the body in 4096-byte chunks and emits a new progress object per
 * chunk. A final object then carries the complete bytes. The LRU cache and the in-flight map are
 * both keyed by document id: while the cache holds an entry, callers get the stored Observable
 * instead of a new download.
 */
package de.quaneza.mobile.data.documents

import de.quaneza.mobile.core.Schedulers
import de.quaneza.mobile.data.util.DebugLog

import java.io.ByteArrayOutputStream
import java.io.IOException

import io.reactivex.Observable
import io.reactivex.ObservableEmitter

import kotlin.jvm.internal.Ref

import okhttp3.ResponseBody

import retrofit2.Call

class PdfDownloader(
    private val documentsGateway: DocumentsGateway,
    private val schedulers: Schedulers
) {

    private val cache = DocumentPdfCache.create()
    /**
     * Holds the last Observable created for each document id. Entries are replaced rather than
     * removed.
     */
    private val inFlightRequests: MutableMap<String, Observable<FileTransferProgress>> = HashMap()

    private fun downloadPdf(
        profileId: String,
        documentId: String,
        requestCall: Ref.ObjectRef<Call<ResponseBody>?>,
        emitter: ObservableEmitter<FileTransferProgress>
    ) {
        // Skips the request entirely if the subscriber is already gone.
        if (emitter.isDisposed()) {
            return
        }
        var responseBody: ResponseBody? = null
        try {
            val path = String.format(DOCUMENT_PDF_PATH, profileId, documentId)
            val call = documentsGateway.downloadFile(path).also { requestCall.element = it }
            val response = call.execute().body()!!.also { responseBody = it }
            // contentLength is -1 when the server sends no length. In that case progress totals
            // carry -1 and the buffer starts empty via coerceAtLeast(0), since a negative capacity
            // would throw.
            val totalSize = response.contentLength().toInt()

            val buffer = ByteArray(BUFFER_SIZE)
            val baos = ByteArrayOutputStream(totalSize.coerceAtLeast(0))
            val parentProgress = FileTransferProgress()
            val inputStream = response.byteStream()

            var length = inputStream.read(buffer)
            while (length != -1) {
                // Checking between chunks stops reading as soon as the subscriber disposes. The
                // finally block still closes the body.
                if (emitter.isDisposed()) {
                    return
                }
                baos.write(buffer, 0, length)
                val transferred = baos.size().toLong()
                val total = totalSize.toLong()
                // A fresh object per chunk keeps already-emitted and replayed values from changing
                // later. Only parentProgress is mutated and finally receives the bytes.
                val progress = FileTransferProgress().apply {
                    setProgress(transferred, total)
                }
                parentProgress.setProgress(transferred, total)
                // Keeping a cache entry during the download is what makes getAggregatePdf hand out
                // this same request to later callers.
                cache.put(documentId, progress)
                emitter.onNext(progress)
                length = inputStream.read(buffer)
            }
            // The complete entry replaces the partial ones. Its cache weight becomes transferred
            // bytes divided by 1024.
            parentProgress.data = baos.toByteArray()
            cache.put(documentId, parentProgress)
            if (emitter.isDisposed()) {
                return
            }
            emitter.onNext(parentProgress)
            emitter.onComplete()
        } catch (exception: IOException) {
            DebugLog.logException(exception)
            emitter.onError(exception)
            cache.remove(documentId)
        } finally {
            // Runs on every exit path, including the early returns after disposal.
            responseBody?.close()
        }
    }

    /**
     * Cancels the call if one was created and drops the cache entry, so a later request downloads
     * again.
     */
    private fun cancelDownload(
        requestCall: Ref.ObjectRef<Call<ResponseBody>?>,
        documentId: String
    ) {
        requestCall.element?.cancel()
        cache.remove(documentId)
    }

    /**
     * A cache hit, whether partial or complete, returns the stored Observable. Its cache()
     * operator replays every earlier progress emission to the new subscriber.
     */
    fun getAggregatePdf(profileId: String, documentId: String): Observable<FileTransferProgress> {
        val cacheData = cache.get(documentId)
        var request = inFlightRequests[documentId]
        if (cacheData == null) {
            val requestCall = Ref.ObjectRef<Call<ResponseBody>?>()
            request = Observable.create { downloadPdf(profileId, documentId, requestCall, it) }
                .compose(schedulers.singleScheduler())
                .doOnDispose { cancelDownload(requestCall, documentId) }
                .cache()
            inFlightRequests[documentId] = request
        }
        // This is non-null because cache entries are only written by downloads whose Observable
        // was stored in inFlightRequests first.
        return request!!
    }

    /**
     * After eviction, each document's next request builds a new download.
     */
    fun clearCache() {
        cache.evictAll()
    }

    private companion object {
        @Deprecated("")
        const val DOCUMENT_PDF_PATH = "/api/user/customer/profiles/%s/documents/%s/aggregate-pdf"

        @Deprecated("")
        const val BUFFER_SIZE = 4096
    }
}
