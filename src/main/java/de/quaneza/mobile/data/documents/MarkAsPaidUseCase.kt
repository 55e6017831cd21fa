/*
 * Forwards a paid or unpaid update for one document to the interactor as a Completable.
 */
package de.quaneza.mobile.data.documents

import io.reactivex.Completable

class MarkAsPaidUseCase constructor(private val interactor: DocumentsInteractor) {
  fun execute(docId: String, profileId: String?, paid: Boolean): Completable {
    return interactor.updatePaidStatus(docId, profileId, paid)
  }
}
