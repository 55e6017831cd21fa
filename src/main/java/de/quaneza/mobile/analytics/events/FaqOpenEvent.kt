/*
 * Records the FAQ being opened, with its source as the only value; content_type is never sent.
 */
package de.quaneza.mobile.analytics.events

import android.os.Bundle
import androidx.annotation.StringDef
import de.quaneza.mobile.support.BundleBuilder

class FaqOpenEvent(
  @SourceAnnotation val source: String
) : AnalyticsEvent("faq_open") {

  override fun toBundle(): Bundle? {
    return BundleBuilder()
      .putString("source", source).bundle
  }

  @kotlin.annotation.Retention(AnnotationRetention.RUNTIME)
  @StringDef(PROFILE, CHAT)
  annotation class SourceAnnotation

  companion object {
    const val PROFILE = "profile"
    const val CHAT = "chat"
  }
}
