package de.quaneza.mobile.data.documents

import de.quaneza.mobile.data.util.DocumentNameFormatter
import k.c.b0
import k.c.f1.e_2
import k.c.u0.c_2
import java.util.Deque
import java.util.concurrent.ConcurrentLinkedDeque

internal class DocumentExportManager(private val interactor: DocumentsInteractor) {

  private var subscription: c_2? = null
  private var exportSubject: e_2<DocumentToExport> = e_2.q8()
  private val queue: Deque<ExportRequest> = ConcurrentLinkedDeque()

  /**
   * push adds to the head and processNext polls the head, so the newest request runs first.
   */
  fun enqueue(profileId: String?, docId: String, categoryId: String) {
    queue.push(ExportRequest(profileId, docId, categoryId))
    processNext()
  }

  /**
   * True while requests wait, or while the current subscription's f() is false, which is also when
   * processNext returns early.
   */
  fun hasPendingWork(): Boolean {
    return !queue.isEmpty() || subscription?.f() == false
  }

  fun observeExports(): b0<DocumentToExport> {
    return exportSubject.k5().S1 {
      if (!exportSubject.m8()) subscription?.j()
    }
  }

  private fun buildExport(request: ExportRequest): b0<DocumentToExport> {
    return interactor.getDocumentForProfile(request.profileId, request.docId)
        .u0(::toExport)
        .f0(::exportDocument)
  }

  private fun toExport(document: Document): DocumentToExport {
    val formattedName = DocumentNameFormatter.formatDocumentName(document.name, document.date)
    return DocumentToExport(document.profileId, document.id, document.categoryId, formattedName)
  }

  private fun exportDocument(export: DocumentToExport): b0<DocumentToExport> {
    return interactor.getDocumentStatus(export.profileId, export.documentId)
        .C3 { withProgress(export, it) }
  }

  private fun withProgress(export: DocumentToExport, progress: FileTransferProgress): DocumentToExport {
    return export.copy(progress = progress)
  }

  private fun resetSubject() {
    exportSubject = e_2.q8()
  }

  /**
   * Reached from enqueue and both export callbacks, hence synchronized. Starts at most one request
   * per call.
   */
  @Synchronized
  private fun processNext() {
    if (subscription != null && !subscription!!.f()) return
    // Earlier callers of observeExports stay on the replaced instance.
    if (exportSubject.l8() || exportSubject.n8()) {
      resetSubject()
    }
    queue.poll()?.let { request: ExportRequest ->
      subscription =
        buildExport(request).H5({ this.onExportSuccess(it) }, { this.onExportError(request, it) })
    }
  }

  private fun onExportSuccess(export: DocumentToExport) {
    exportSubject.o(export)
    // The next request starts only when the progress has data.
    if (export.progress.hasData()) {
      processNext()
    }
  }

  /**
   * Failures carry an empty file name plus the throwable, and never stall the queue.
   */
  private fun onExportError(request: ExportRequest, e: Throwable) {
    exportSubject.o(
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
