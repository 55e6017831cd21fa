/*
 * Defines the onboarding hint that points at the settings button in the profile toolbar.
 * BaseFeatureHint, given the interactions recorder, decides when the hint appears. This subclass
 * supplies the hint id and builds the prompt through FeatureHint's chained setters, with
 * end-aligned text over a transparent background.
 */
package de.quaneza.mobile.main.profile

import android.view.Gravity
import com.bluelinelabs.conductor.Controller
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.OnboardingEvent
import de.quaneza.mobile.hint.BaseFeatureHint
import de.quaneza.mobile.hint.FeatureHint
import de.quaneza.mobile.interactions.InteractionsRecorder

class ProfileSettingsFeatureHint(
    interactions: InteractionsRecorder
) : BaseFeatureHint(interactions) {

    /**
     * The hint is keyed by a string resource id, not by the text of the string.
     */
    override val hintId: Int get() = R.string.inter_view_featurehint_profile_settings

    override fun createPrompt(controller: Controller, onDismiss: Runnable?): FeatureHint {
        val analyticsTracker = AnalyticsTracker.getInstance(controller.applicationContext)
        // The prompt anchors to toolbarSettings, and its dismiss targets are the two onboarding
        // events, complete and skip, alongside the optional onDismiss callback.
        return FeatureHint(controller, analyticsTracker)
            .setPrimaryTextResource(R.string.Onboarding_Profile_Main_Settings_Message)
            .setSecondaryTextResource(R.string.Onboarding_Close)
            .setTextGravity(Gravity.END)
            .setTarget(R.id.toolbarSettings)
            .setBackgroundResource(R.color.transparent)
            .setIconResource(R.color.quaneza_feature_hint_bg)
            .setOnDismiss(onDismiss)
            .setDismissTargets(OnboardingEvent.OnboardProfileSettingsEvent("complete"),
                    OnboardingEvent.OnboardProfileSettingsEvent("skip"))
    }
}
