/*
 * Reports a document upload, mapping each item's import source to a label and joining the labels
 * with commas: a camera item followed by a shared item gives scan,share_sheet, and an empty list
 * gives an empty string.
 */
package de.quaneza.mobile.analytics.events

import android.os.Bundle
import de.quaneza.mobile.deeplinks.util.booleanToString
import de.quaneza.mobile.support.BundleBuilder
import de.quaneza.scanlib.ImportSource
import de.quaneza.scanlib.ScanItem

class DocumentUploadEvent(
  private val source: List<ScanItem>,
  private val transferConsent: Boolean?
) : AnalyticsEvent("document_upload") {

  override fun toBundle(): Bundle? {
    val labels = source.map {
      when (it.source) {
        ImportSource.CAMERA -> "scan"
        ImportSource.SHARE -> "share_sheet"
        ImportSource.FILE_PICKER -> "file_picker"
      }
    }
    return BundleBuilder().putString("source", labels.joinToString(",")).apply {
      // transfer_function is added only when consent is known; a null consent leaves the key out.
      transferConsent?.let { putString("transfer_function", it.booleanToString()) }
    }.bundle
  }
}
