/*
 * Reports a consent choice: content_type is agree or disagree, and item_id holds the consent type.
 */
package de.quaneza.mobile.analytics.events

import android.os.Bundle

class ConsentResponseEvent(
  private val type: String,
  consented: Boolean
) : AnalyticsEvent("consent_response", if (consented) "agree" else "disagree") {

  override fun toBundle(): Bundle? {
    return super.toBundle()?.apply { putString("item_id", type) }
  }
}
