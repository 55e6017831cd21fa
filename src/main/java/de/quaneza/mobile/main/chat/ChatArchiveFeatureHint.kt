/*
 * Onboarding hint anchored at the toolbar archive action, with end-aligned text and a close label
 * as secondary text. Dismissal goes to the listener passed into createPrompt, and the two dismiss
 * targets log an OnboardConciergeResolvedEvent tagged complete or skip.
 */
package de.quaneza.mobile.main.chat

import android.view.Gravity
import com.bluelinelabs.conductor.Controller
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.OnboardingEvent.OnboardConciergeResolvedEvent
import de.quaneza.mobile.hint.BaseFeatureHint
import de.quaneza.mobile.hint.FeatureHint
import de.quaneza.mobile.interactions.InteractionsRecorder

class ChatArchiveFeatureHint(interactions: InteractionsRecorder) : BaseFeatureHint(interactions) {

    /**
     * String resource id overriding the base class's hintId, distinct from the one
     * ChatDetailArchiveHint uses.
     */
    override val hintId = R.string.inter_view_featurehint_chat_archive

    override fun createPrompt(source: Controller, dismissListener: Runnable?) =
        FeatureHint(source, AnalyticsTracker.get(source.applicationContext))
            .setPrimaryTextResource(R.string.Onboarding_Chat_Main_Archived_Message)
            .setSecondaryTextResource(R.string.Onboarding_Close)
            .setTextGravity(Gravity.END)
            .setTarget(R.id.toolbarChatArchiveAction)
            .setIconResource(R.color.quaneza_feature_hint_bg)
            .setBackgroundResource(R.color.transparent)
            .setOnDismiss(dismissListener)
            .setDismissTargets(OnboardConciergeResolvedEvent("complete"), OnboardConciergeResolvedEvent("skip"))
}
