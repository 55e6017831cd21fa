/*
 * Base for analytics events: each carries an id, and its Bundle holds content_type, or is null
 * when there is none.
 */
package de.quaneza.mobile.analytics.events

import android.os.Bundle
import de.quaneza.mobile.support.BundleBuilder

abstract class AnalyticsEvent(val eventId: String, private val contentType: String? = null) {
  open fun toBundle(): Bundle? = contentType?.let {
    BundleBuilder().putString("content_type", it).bundle
  }
}
