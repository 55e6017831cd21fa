/*
 * Adds the integer rating under result to the content event's bundle; a null base bundle stays
 * null.
 */
package de.quaneza.mobile.analytics.events

import android.os.Bundle

class ContentRatingEvent(private var contentType: String, private val rating: Int) : ContentEvent(contentType) {

    override fun toBundle(): Bundle? = super.toBundle()?.apply {
        putInt("result", rating)
    }
}
