package de.quaneza.mobile.analytics.events

import android.os.Bundle
import androidx.annotation.StringDef
import de.quaneza.mobile.support.BundleBuilder

/**
 * Onboarding has been started at all
 * @param result whether the onboarding has been canceled or not
 */
class OnboardingStartEvent internal constructor(
        @ResultDef val result: String
) : AnalyticsEvent("onboarding_start") {

    override fun toBundle(): Bundle? {
        return BundleBuilder()
                .putString("result", result)
                .getBundle()
    }

    /**
     * Lint limits result to RESULT_OK or RESULT_CANCEL. Any string still compiles and is sent
     * unchanged.
     */
    @StringDef(RESULT_OK, RESULT_CANCEL)
    @Retention(AnnotationRetention.RUNTIME)
    internal annotation class ResultDef

    /**
     * These values are the reported strings, so renaming them changes the analytics data.
     */
    companion object {
        const val RESULT_OK = "ok"
        const val RESULT_CANCEL = "cancel"
    }
}
