/*
 * Builds the onboarding hint that points at the search button, with its message, close text,
 * gravity, colours, dismiss callback and dismiss targets.
 */
package de.quaneza.mobile.main.profile

import android.view.Gravity
import com.bluelinelabs.conductor.Controller
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.OnboardingEvent
import de.quaneza.mobile.interactions.InteractionsRecorder
import de.quaneza.mobile.hint.BaseFeatureHint
import de.quaneza.mobile.hint.FeatureHint

class BenefitsSearchHint(interactions: InteractionsRecorder) : BaseFeatureHint(interactions) {
    override val hintId: Int
        get() = R.string.inter_view_featurehint_benefits_search

    override fun createPrompt(controller: Controller, onDismiss: Runnable?): FeatureHint {
        // The tracker is taken from the controller's application context and handed to the hint.
        val eventsTracker = AnalyticsTracker.get(controller.applicationContext)
        return FeatureHint(controller, eventsTracker)
            .setPrimaryTextResource(R.string.Onboarding_TariffBenefits_Main_Search_Message)
            .setSecondaryTextResource(R.string.Onboarding_Close)
            .setTextGravity(Gravity.END)
            .setTarget(R.id.btnSearch)
            .setBackgroundResource(R.color.transparent)
            .setIconResource(R.color.quaneza_feature_hint_bg)
            .setOnDismiss(onDismiss)
            .setDismissTargets(
                OnboardingEvent.OnboardTariffBenefitsSearchEvent("complete"),
                OnboardingEvent.OnboardTariffBenefitsSearchEvent("skip")
            )
    }
}
