/*
 * select_content event that adds the source onto the base bundle for the content type; TIMELINE
 * and TIMELINE_SEARCH are the source values offered.
 */
package de.quaneza.mobile.analytics.events

import android.os.Bundle

class SelectContentEvent(contentType: String, @SourceAnnotation private val source: String) :
    AnalyticsEvent("select_content", contentType) {

    @Retention(AnnotationRetention.RUNTIME)
    annotation class SourceAnnotation

    override fun toBundle(): Bundle? {

        // A null base bundle yields null, and source is then not sent.
        return super.toBundle()?.apply {
            putString("source", source)
        }
    }

    companion object {
        const val TIMELINE = "timeline"
        const val TIMELINE_SEARCH = "timeline_search"
    }
}
