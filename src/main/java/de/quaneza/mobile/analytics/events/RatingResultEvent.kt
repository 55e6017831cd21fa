/*
 * A feedback_send event with content type rating that adds the rating as integer result.
 */
package de.quaneza.mobile.analytics.events

import android.os.Bundle

class RatingResultEvent(private val rating: Int) : FeedbackSendEvent(FeedbackTypes.RATING) {

  override fun toBundle(): Bundle? = super.toBundle()?.apply {
    putInt("result", rating)
  }
}
