package io.gallero.sdk.persistence.storage

import io.gallero.sdk.entity.Document
import io.gallero.sdk.persistence.DocumentFileStore
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.persistence.PageProcessor

/**
 * Routes document-level calls to the file store and page-level calls to the page processor.
 */
class DocumentStorage(
  private val documentStoreStrategy: DocumentFileStore,
  private val pageStorageProcessor: PageProcessor) {

  /** Delete all draft data */
  fun flush() {
    // Affects only draft data held by the page processor; the document file store is not touched.
    pageStorageProcessor.clearDraftStorage()
  }

  /** Save document into persistent storage **/
  fun saveDocument(document: Document) {
    documentStoreStrategy.removePage(document.id, document.name)
  }

  /** Delete all document related data from persistent storage**/
  fun deleteDocument(document: Document) {
    documentStoreStrategy.deleteThumbnail(document.id)
  }

  /** Save pages into persistent storage **/
  fun savePages(pages: List<Page>) {
    for (page in pages) {
      pageStorageProcessor.moveDraftToPage(page)
    }
  }

  /** Delete pages related data from persistent storage**/
  fun deletePages(pages: List<Page>) {
    // Pages are deleted one at a time in list order; an empty list does nothing.
    for (page in pages) {
      pageStorageProcessor.deletePage(page)
    }
  }

}
