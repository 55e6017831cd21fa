package de.quaneza.mobile.data.documents

import android.net.Uri
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.FeatureState
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.addTo
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.function.Supplier

/**
 * A document's export as the screens run it: [startExport] asks [DocumentsAuthGate] and queues the document with
 * [DocumentExportManager]; once its PDF is downloaded, an event hands the file name and bytes to the screen, which
 * offers them to be shared or saved. The target the user picks comes back through [onDownloaded], and the export
 * completes with the bytes for that target.
 */
class DocumentExportPresenter internal constructor(
    private val exportManager: DocumentExportManager,
    private val exportGate: DocumentsAuthGate
) : LegacyView {

    private val stateSubject = BehaviorSubject.createDefault(ExportStateResult(ExportState.IDLE))
    private val eventSubject = PublishSubject.create<ExportEvent>()
    private val disposables = CompositeDisposable()
    private var downloaded: ExportEvent? = null

    fun stateStream(): Observable<ExportStateResult> = stateSubject

    fun eventStream(): Observable<ExportEvent> = eventSubject

    fun isExporting(): Boolean = exportManager.hasPendingWork()

    fun startExport(profileId: String?, documentId: String, categoryId: String) {
        exportGate.observeAvailability().subscribe({ availability ->
            if (availability == FeatureState.ENABLED) {
                stateSubject.onNext(ExportStateResult(ExportState.LOADING, documentId, categoryId))
                eventSubject.onNext(ExportEvent(ExportEventType.EXPORT_QUEUED, categoryId = categoryId))
                exportManager.enqueue(profileId, documentId, categoryId)
            } else {
                eventSubject.onNext(ExportEvent(ExportEventType.EXPORT_DISABLED, categoryId = categoryId))
            }
        }, DebugLog::logException).addTo(disposables)
    }

    fun subscribeToLoads() {
        exportManager.observeExports().subscribe(::onExport, DebugLog::logException).addTo(disposables)
    }

    private fun onExport(export: DocumentExportManager.DocumentToExport) {
        if (export.throwable != null) {
            stateSubject.onNext(ExportStateResult(ExportState.ERROR, export.documentId, export.categoryId))
        } else if (export.progress.hasData()) {
            stateSubject.onNext(ExportStateResult(ExportState.IDLE, export.documentId, export.categoryId))
            val event = ExportEvent(ExportEventType.SHARE_DOWNLOADED_DOCUMENT, export.fileName, export.progress.data, null, export.categoryId)
            downloaded = event
            eventSubject.onNext(event)
        }
    }

    /** The target chosen for the last downloaded document, which then gets its bytes; once. */
    fun onDownloaded(target: Supplier<Uri?>) {
        val event = downloaded ?: return
        downloaded = null
        eventSubject.onNext(event.copy(type = ExportEventType.COMPLETE_DOCUMENT_EXPORT, uri = target))
    }

    fun clearPendingDocument() {
        downloaded = null
    }

    override fun refresh() = disposables.clear()

    override fun getState(): Any? = null

    override fun setState(state: Any?) {}

    enum class ExportState { IDLE, LOADING, ERROR }

    enum class ExportEventType { EXPORT_QUEUED, EXPORT_DISABLED, SHARE_DOWNLOADED_DOCUMENT, COMPLETE_DOCUMENT_EXPORT }

    data class ExportStateResult(val state: ExportState, val documentId: String? = null, val categoryId: String? = null)

    data class ExportEvent(
        val type: ExportEventType,
        val fileName: String? = null,
        val bytes: ByteArray? = null,
        val uri: Supplier<Uri?>? = null,
        val categoryId: String? = null
    )
}
