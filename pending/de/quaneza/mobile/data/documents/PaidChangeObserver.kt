package de.quaneza.mobile.data.documents

import k.c.b0
import k.c.x0.r_2

class PaidChangeObserver constructor(private val documentsInteractor: DocumentsInteractor) {
  fun observe(): b0<MarkAsPaidChange> {
    return documentsInteractor
        .documentsChanged
        .j2(PaidChangeFilter)
        .Z(MarkAsPaidChange::class.java)
        .N1()
  }

  /**
   * Accepts only MarkAsPaidChange values, so other change types in documentsChanged are dropped.
   */
  private object PaidChangeFilter : r_2<Any> {
    override fun test(t: Any): Boolean {
      return t is MarkAsPaidChange
    }
  }
}
