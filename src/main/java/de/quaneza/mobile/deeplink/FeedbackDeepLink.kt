/*
 * Reads the type and rating query values: type falls back to proposal, and rating is null when
 * absent or non-numeric, e.g. rating=abc.
 */
package de.quaneza.mobile.deeplink

import android.net.Uri

class FeedbackDeepLink(uri: Uri) : UriDeepLink(uri) {

  companion object {
    const val RATING_PATH = "rating"

    const val PROPOSAL_TYPE = "proposal"
    const val LABR_TYPE = "labr"

  }

  val type: String
    get() = uri?.getQueryParameter("type") ?: PROPOSAL_TYPE

  val rating: Int?
    get() = uri?.getQueryParameter(RATING_PATH)?.toIntOrNull()
}
