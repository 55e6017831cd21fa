package de.quaneza.mobile.main.documents.upload

import android.content.Context
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.DocumentUploadEvent
import de.quaneza.mobile.data.documents.DocumentSubmission
import de.quaneza.mobile.data.documents.DocumentSyncable
import de.quaneza.mobile.data.documents.DocumentUploadManager
import de.quaneza.mobile.data.documents.ScanViewModel
import de.quaneza.mobile.data.transfer.DataType
import de.quaneza.mobile.data.transfer.Page
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.support.UriUtils
import de.quaneza.scanlib.ScanConfig
import de.quaneza.scanlib.ScanController
import io.reactivex.Completable

/**
 * Action that starts the page upload of the scanned pages.
 *
 * @param accessor Accessor to result pages
 * @param uploadInteractor Interactor to manage uploads
 * @param uploadDescriptor Upload meta data
 * @param note Document's note
 */
internal class PageUploadAction(
    private val accessor: ScanController,
    private val uploadInteractor: DocumentUploadManager,
    private val uploadDescriptor: ScanViewModel.UploadDescriptor,
    private val profileId: String,
    private val context: Context,
    private val note: String? = null
) : DocumentSyncable {

    companion object Factory {

        /**
         * Creates a [PageUploadAction] service instance.
         */
        fun create(
            context: Context,
            result: ScanResult
        ): PageUploadAction {
            return PageUploadAction(
                accessor = ScanConfig.createScanner(context),
                uploadInteractor = ServiceLocator2.providePaymentsInteractor(),
                uploadDescriptor = result.uploadDescriptor,
                profileId = result.profileId,
                note = result.todoId,
                context = context
            )
        }
    }

    override fun sync(): Completable {
        // getResults() is called as soon as sync() runs. A null result gives an already completed
        // Completable, so nothing is read, enqueued or released. The body below runs only when the
        // returned Completable is subscribed.
        return accessor.getResults()?.flatMapCompletable { listOfPageUri ->
            val typedData = listOfPageUri.map { scanItem ->
                val uri  = scanItem.uri
                // Bytes are read here, before release() below, so each Page holds its content in
                // memory. An exception while reading fails the Completable, and the enqueue and
                // release are then skipped.
                val data = UriUtils.readBytes(context, uri)
                val name = UriUtils.getDisplayName(context, uri)
                // Every page is tagged DataType.PDF, whatever the URI holds.
                Page(data, DataType.PDF, name, uri)
            }
            val submission = DocumentSubmission(
                profileId,
                uploadDescriptor.pcpConfirmed,
                uploadDescriptor.paymentExtractionConfirmed,
                typedData,
                note
            )

            // The event gets the raw scan items, not the built pages, together with the payment
            // extraction consent flag.
            AnalyticsTracker.getInstance(context).logEvent(DocumentUploadEvent(
                source = listOfPageUri,
                transferConsent = uploadDescriptor.paymentExtractionConfirmed
            ))

            // The return value is not used, and Completable.complete() follows. Success of this
            // Completable therefore says only that enqueueUpload returned, not how the upload
            // ended.
            uploadInteractor.enqueueUpload(submission)
            /**
             * Scan cache isn't needed anymore.
             */
            accessor.release()
            Completable.complete()
        } ?: Completable.complete()
    }
}
