/*
 * Reports an IBAN confirmation as result yes or no in a new Bundle, without content_type.
 */
package de.quaneza.mobile.analytics.events

import android.os.Bundle
import de.quaneza.mobile.support.BundleBuilder

class RequestIbanConfirmEvent(private val updated: Boolean) : AnalyticsEvent("request_iban_confirm") {

  override fun toBundle(): Bundle? =
    BundleBuilder().putString("result", if (updated) "yes" else "no").bundle
}
