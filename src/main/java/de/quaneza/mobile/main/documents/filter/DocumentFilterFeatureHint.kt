/*
 * Builds the onboarding hint that points at the document filter control. hintId returns a string
 * resource id, and createPrompt assembles a FeatureHint for the given controller with a message
 * text, a close text, end-aligned text, the filter view as target, a transparent background and
 * the caller's dismiss hook.
 */
package de.quaneza.mobile.main.documents.filter

import android.view.Gravity
import com.bluelinelabs.conductor.Controller
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.OnboardingEvent
import de.quaneza.mobile.hint.BaseFeatureHint
import de.quaneza.mobile.hint.FeatureHint
import de.quaneza.mobile.interactions.InteractionsRecorder

class DocumentFilterFeatureHint(interactions: InteractionsRecorder) : BaseFeatureHint(interactions) {

    override val hintId: Int get() = R.string.inter_view_featurehint_document_filter

    override fun createPrompt(controller: Controller, hinOnDismissHook: Runnable?): FeatureHint {
        val analyticsTracker = AnalyticsTracker.get(controller.applicationContext)

        return FeatureHint(controller, analyticsTracker)
            .setPrimaryTextResource(R.string.Onboarding_Documents_Main_Filter_Message)
            .setSecondaryTextResource(R.string.Onboarding_Close)
            .setTextGravity(Gravity.END)
            .setTarget(R.id.documentFilter)
            .setBackgroundResource(R.color.transparent)
            .setIconResource(R.color.quaneza_feature_hint_bg)
            .setOnDismiss(hinOnDismissHook)
            .setDismissTargets(
                OnboardingEvent.OnboardDocumentsFilterEvent("complete"),
                OnboardingEvent.OnboardDocumentsFilterEvent("skip"))
    }
}
