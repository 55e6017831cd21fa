package de.quaneza.mobile.main.timeline

import android.view.Gravity
import com.bluelinelabs.conductor.Controller
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.OnboardingEvent
import de.quaneza.mobile.hint.BaseFeatureHint
import de.quaneza.mobile.hint.FeatureHint
import de.quaneza.mobile.interactions.InteractionsRecorder

/**
 * Representation of the feature hint for the to do item.
 */
class TodoFeatureHint(interactions: InteractionsRecorder) : BaseFeatureHint(interactions) {

    override fun createPrompt(controller: Controller, dismissAction: Runnable?): FeatureHint {
        val tracker = AnalyticsTracker.get(controller.applicationContext)

        // setDismissTargets lists the two concierge onboarding events, with the results "complete"
        // and "skip"; dismissAction may be null and is passed on as it is.
        return FeatureHint(controller, tracker)
                .setPrimaryText(R.string.Onboarding_ToDo_Hint_Title)
                .setSecondaryTextResource(R.string.Onboarding_Close)
                .setTextGravity(Gravity.END)
                .setTarget(R.id.todo_container)
                .setIconResource(R.color.quaneza_feature_hint_bg)
                .setBackgroundResource(R.color.transparent)
                .setOnDismiss(dismissAction)
                .setDismissTargets(
                    OnboardingEvent.OnboardConciergeResolveEvent("complete"),
                    OnboardingEvent.OnboardConciergeResolveEvent("skip")
                )
    }

    /**
     * This is a getter, so the string resource id is read on each access and not stored in a
     * field.
     */
    override val hintId: Int get() {
        return R.string.inter_view_featurehint_todo
    }
}
