package de.quaneza.mobile.data.documents

import k.c.c_2

class MarkAsPaidUseCase constructor(private val interactor: DocumentsInteractor) {
  /**
   * Passes through unchanged. profileId may be null.
   */
  fun execute(docId: String, profileId: String?, paid: Boolean): c_2 {
    return interactor.updatePaidStatus(docId, profileId, paid)
  }
}
