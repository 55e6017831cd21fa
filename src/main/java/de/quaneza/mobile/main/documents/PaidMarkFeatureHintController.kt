/*
 * Builds the feature hint that points at the overflow menu to introduce paid marks on documents.
 * createPrompt creates a FeatureHint with an AnalyticsTracker from the controller's application
 * context, sets the menu message and close texts, end-aligned text, a transparent background and
 * the given dismiss callback, which may be null. The two dismiss targets record
 * OnboardDocumentsPaidEvent with "complete" or "skip".
 */
package de.quaneza.mobile.main.documents

import android.view.Gravity

import com.bluelinelabs.conductor.Controller

import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.OnboardingEvent
import de.quaneza.mobile.interactions.InteractionsRecorder
import de.quaneza.mobile.hint.BaseFeatureHint
import de.quaneza.mobile.hint.FeatureHint

class PaidMarkFeatureHintController(interactions: InteractionsRecorder) : BaseFeatureHint(interactions) {
    override val hintId: Int get() = R.string.inter_view_featurehint_document_paid_mark
    override fun createPrompt(controller: Controller, dismiss: Runnable?): FeatureHint {
        // A tracker is fetched on every createPrompt call rather than stored on the instance.
        val analyticsTracker = AnalyticsTracker.get(controller.applicationContext)
        return FeatureHint(controller, analyticsTracker)
                .setPrimaryTextResource(R.string.Onboarding_Documents_Detail_Menu_Message)
                .setSecondaryTextResource(R.string.Onboarding_Close)
                .setTextGravity(Gravity.END)
                .setTarget(R.id.overflowMenu)
                .setIconResource(R.color.quaneza_feature_hint_bg)
                .setBackgroundResource(R.color.transparent)
                .setOnDismiss(dismiss)
                .setDismissTargets(
                        OnboardingEvent.OnboardDocumentsPaidEvent("complete"),
                        OnboardingEvent.OnboardDocumentsPaidEvent("skip"))
    }
}
