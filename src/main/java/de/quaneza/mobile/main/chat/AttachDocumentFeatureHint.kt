/*
 * Shows an onboarding hint at the attach-document button and queues a follow-up action while that
 * hint is on screen. A showIfNeeded call that arrives while a prompt exists stores its action, and
 * this object's run, registered as the prompt's dismiss callback, clears the prompt and runs the
 * stored action.
 */
package de.quaneza.mobile.main.chat

import android.view.Gravity
import com.bluelinelabs.conductor.Controller
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.OnboardingEvent.OnboardConciergeAttachEvent
import de.quaneza.mobile.hint.BaseFeatureHint
import de.quaneza.mobile.hint.FeatureHint
import de.quaneza.mobile.interactions.InteractionsRecorder

class AttachDocumentFeatureHint(interactions: InteractionsRecorder) : BaseFeatureHint(interactions), Runnable {

    var pendingAction: Runnable? = null

    override fun showIfNeeded(source: Controller, action: Runnable?) {
        if (prompt != null) {
            // Only the latest action is kept, so a second call before dismissal replaces the
            // first.
            pendingAction = action
        } else {
            super.showIfNeeded(source, action)
        }
    }

    override fun createPrompt(source: Controller, dismissListener: Runnable?) =
        FeatureHint(source, AnalyticsTracker.get(source.applicationContext))
            .setPrimaryTextResource(R.string.Onboarding_Chat_Detail_AttachDoc_Message)
            .setSecondaryTextResource(R.string.Onboarding_Close)
            .setTextGravity(Gravity.START)
            .setTarget(R.id.attachDocumentButton)
            .setIconResource(R.color.quaneza_feature_hint_bg)
            .setBackgroundResource(R.color.transparent)
            .setOnDismiss(this)
            .setDismissTargets(OnboardConciergeAttachEvent("complete"), OnboardConciergeAttachEvent("skip"))

    override fun run() {
        // Clearing prompt first lets the action call showIfNeeded again and reach the base class;
        // clearing pendingAction before running it makes each stored action run once.
        prompt = null
        val action = pendingAction
        pendingAction = null
        action?.run()
    }

    override val hintId = R.string.inter_view_featurehint_chat_attach_doc
}
