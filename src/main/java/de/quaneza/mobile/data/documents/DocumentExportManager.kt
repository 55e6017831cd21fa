/*
 * Runs document exports one at a time from a request queue and publishes each step through a
 * subject. enqueue adds a request and calls processNext, which starts a request only when no
 * export subscription is active. Each export loads the document, gives it a formatted name, then
 * streams transfer progress as copies of DocumentToExport. The result handlers feed exportSubject
 * and call processNext again, so the queue drains one request at a time. observeExports shares the
 * subject and disposes the running export once the last observer leaves.
 */
package de.quaneza.mobile.data.documents

import de.quaneza.mobile.data.util.formatDocumentName
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.disposables.Disposable
import java.util.Deque
import java.util.concurrent.ConcurrentLinkedDeque

internal class DocumentExportManager(private val interactor: DocumentsInteractor) {

  /**
   * The export in flight; null before the first start, and disposed once that export ends.
   */
  private var subscription: Disposable? = null
  private var exportSubject: PublishSubject<DocumentToExport> = PublishSubject.create()
  private val queue: Deque<ExportRequest> = ConcurrentLinkedDeque()

  fun enqueue(profileId: String?, docId: String, categoryId: String) {
    // push adds at the head and poll also takes from the head, so the newest waiting request
    // starts next.
    queue.push(ExportRequest(profileId, docId, categoryId))
    processNext()
  }

  /**
   * True while requests wait, or while the current subscription's isDisposed() is false, which is also when
   * processNext returns early.
   */
  fun hasPendingWork(): Boolean {
    return !queue.isEmpty() || subscription?.isDisposed() == false
  }

  fun observeExports(): Observable<DocumentToExport> {
    return exportSubject.share().doFinally {
      if (!exportSubject.hasObservers()) subscription?.dispose()
    }
  }

  /**
   * Looks up the document once, maps it to a named export, then flattens that into the document's
   * progress stream.
   */
  private fun buildExport(request: ExportRequest): Observable<DocumentToExport> {
    return interactor.getDocumentForProfile(request.profileId, request.docId)
        .map(::toExport)
        .flatMapObservable(::exportDocument)
  }

  private fun toExport(document: Document): DocumentToExport {
    val formattedName = formatDocumentName(document.name, document.date)
    return DocumentToExport(document.profileId, document.id, document.categoryId, formattedName)
  }

  private fun exportDocument(export: DocumentToExport): Observable<DocumentToExport> {
    return interactor.getDocumentStatus(export.profileId, export.documentId)
        .map { withProgress(export, it) }
  }

  private fun withProgress(export: DocumentToExport, progress: FileTransferProgress): DocumentToExport {
    return export.copy(progress = progress)
  }

  private fun resetSubject() {
    exportSubject = PublishSubject.create()
  }

  @Synchronized
  private fun processNext() {
    if (subscription != null && !subscription!!.isDisposed()) return
    // A terminated PublishSubject accepts no further items, so a new one replaces it.
    if (exportSubject.hasComplete() || exportSubject.hasThrowable()) {
      resetSubject()
    }
    queue.poll()?.let { request: ExportRequest ->
      subscription =
        buildExport(request).subscribe({ this.onExportSuccess(it) }, { this.onExportError(request, it) }, { processNext() })
    }
  }

  private fun onExportSuccess(export: DocumentToExport) {
    exportSubject.onNext(export)
    if (export.progress.hasData()) {
      processNext()
    }
  }

  private fun onExportError(request: ExportRequest, e: Throwable) {
    // An error is sent as an item with an empty file name and the throwable, so observers and the
    // queue keep going.
    exportSubject.onNext(
      DocumentToExport(request.profileId, request.docId, request.categoryId, "", throwable = e)
    )
    processNext()
  }

  data class DocumentToExport(
    val profileId: String?,
    val documentId: String,
    val categoryId: String,
    val fileName: String,
    val progress: FileTransferProgress = FileTransferProgress(),
    val throwable: Throwable? = null
  )

  private class ExportRequest(
    val profileId: String?,
    val docId: String,
    val categoryId: String
  )
}
