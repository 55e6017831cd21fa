/*
 * Reports a rating as rating_value in a fresh Bundle, so content_type is never included.
 */
package de.quaneza.mobile.analytics.events

import android.os.Bundle
import de.quaneza.mobile.support.BundleBuilder

class ConversationRatingEvent(private val rating: Int) : AnalyticsEvent("conversation_rating") {

  override fun toBundle(): Bundle? = BundleBuilder().putInt("rating_value", rating).bundle
}
