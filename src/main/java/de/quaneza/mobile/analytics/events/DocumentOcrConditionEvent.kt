/*
 * Records an OCR condition toggle: the type becomes content_type, and the new state is written as
 * result yes or no.
 */
package de.quaneza.mobile.analytics.events

import android.os.Bundle
import de.quaneza.mobile.analytics.Answers

class DocumentOcrConditionEvent(
  type: String,
  private val newState: Boolean
) : AnalyticsEvent("document_ocr_condition", type) {

  override fun toBundle(): Bundle? {
    return super.toBundle()?.apply {
      putString("result", if (newState) Answers.YES else Answers.NO)
    }
  }
}
