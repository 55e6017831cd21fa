/*
 * Extends Document, built from an existing one, with a fixed paid-mark flag and a profile id that
 * can be reassigned after construction.
 */
package de.quaneza.mobile.data.documents

class DocumentWithPaidMark(
  document: Document,
  private val needToShowPaidMark: Boolean,
  profileId: String
) : Document(document) {
  private var paidMarkShown: Boolean = false
  private var currentProfileId: String = profileId

  fun isPaidMarkShown(): Boolean {
    return paidMarkShown
  }

  fun isPaidByCustomer(): Boolean {
    return isMarkedPaidByCustomer
  }

  override var profileId: String get() {
    return currentProfileId
  }

  set(profileId) {
    currentProfileId = profileId
  }

  /**
   * Answers from the constructor flag, not from the document's own data.
   */
  override fun hasPaidMark(): Boolean {
    return needToShowPaidMark
  }
}
