/*
 * Analytics event for opening the checkup list, sending where it was opened from as one "source"
 * parameter; SourceDef restricts callers to the two companion constants.
 */
package de.quaneza.mobile.analytics.events

import android.os.Bundle
import androidx.annotation.StringDef
import de.quaneza.mobile.support.BundleBuilder

/**
 * The user has opened the checkup list
 * @param source from "timeline" or "profile"
 */
class CheckupListEvent internal constructor(@SourceDef private val source: String) : AnalyticsEvent("checkup_list") {

    override fun toBundle(): Bundle? {
        return BundleBuilder()
                .putString("source", source)
                .getBundle()
    }

    /**
     * Runtime retention keeps the annotation visible to reflection, while StringDef lets lint flag
     * any source other than these two values.
     */
    @StringDef(SOURCE_TIMELINE, SOURCE_PROFILE)
    @Retention(AnnotationRetention.RUNTIME)
    internal annotation class SourceDef

    companion object {
        const val SOURCE_TIMELINE = "timeline"
        const val SOURCE_PROFILE = "profile"
    }
}
