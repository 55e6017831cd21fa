/*
 * A deep link targeting the documents tab; SCAN_PATH matches the action value written by
 * scanDocumentUrl.
 */
package de.quaneza.mobile.deeplink

import android.net.Uri
import de.quaneza.mobile.main2.MainTab

class DocumentDeepLink(data: Uri, localExtra: String?) : DeepLink(MainTab.DOCUMENTS, data, localExtra) {

  companion object {
    const val SCAN_PATH = "scan"
  }
}
