/*
 * An app_open event that adds extra to the content_type Bundle; with a null content type the whole
 * Bundle, extra included, is null.
 */
package de.quaneza.mobile.analytics.events

import android.os.Bundle

open class AppOpenEvent(private val contentType: String?, private val extra: String) :
  AnalyticsEvent("app_open", contentType) {

  override fun toBundle(): Bundle? =
    super.toBundle()?.apply { putString("extra", extra) }

  fun hasTypeAndExtra(): Boolean {
    return !contentType.isNullOrEmpty() && extra.isNotEmpty()
  }
}
