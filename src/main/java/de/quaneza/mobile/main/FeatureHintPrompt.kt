/*
 * Builds an onboarding hint anchored to the navigation action and decides when it may appear.
 * createPrompt picks new-install or update text and icon from the recorded interactions and stores
 * the caller's runnable. It also registers this object as the hint's dismiss listener. On
 * dismissal, run forwards to that runnable unless the prompt is in the excluded state. shouldShow
 * gates display on recorded view counts and global CTA touches.
 */
package de.quaneza.mobile.main

import androidx.core.content.ContextCompat
import com.bluelinelabs.conductor.Controller
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.OnboardingEvent
import de.quaneza.mobile.interactions.InteractionsRecorder
import de.quaneza.mobile.hint.BaseFeatureHint
import de.quaneza.mobile.hint.FeatureHint
import de.quaneza.mobile.support.HintLineSpanner
import de.quaneza.mobile.deeplinks.util.getControllerContext
import de.quaneza.mobile.deeplinks.util.getThemeColor
import de.quaneza.mobile.widget.prompt.PromptDividerLine
import de.quaneza.mobile.widget.prompt.PromptIconText

public class FeatureHintPrompt(interactions: InteractionsRecorder): BaseFeatureHint(interactions), Runnable {

  public override fun createPrompt(controller: Controller, runnable: Runnable?): FeatureHint {
    // True whenever isAtLeast returns false for the timeline view interaction with 2. That selects
    // the NewInstall string and ic_hint_new; otherwise the Update string and ic_hint_new_text are
    // used.
    val isNewInstall = !interactions.isAtLeast(R.string.inter_view_timeline_master, 2)
    // Stored before the hint is built, so run finds the caller's runnable once setOnDismiss(this)
    // points the hint back at this object.
    this.onDismiss = runnable
    // Throws if the controller has no context, so this must be called while one is available.
    val context = controller.getControllerContext()!!
    val resources = context.getResources()
    val prompt = FeatureHint(controller, AnalyticsTracker.get(context))
        .setPrimaryText((HintLineSpanner(context)
        .createSpannable(if (isNewInstall)
                         context.getString(R.string.Onboarding_Main_CTA_NewInstall)
                         else context.getString(R.string.Onboarding_Main_CTA_Update)))
        ).setPrimaryTextGravity(1
        ).setTextAppearanceResource(
          R.attr.textAppearanceTitle
        ).setPrimaryTextSize(
          R.dimen.feature_hint_full_text_font_size
        ).setMaxTextWidth(
          R.dimen.feature_hint_full_max_text_width
        ).setTarget(
          R.id.navigationAction
        ).setPromptText(PromptIconText(context,
                            if (isNewInstall) R.drawable.ic_hint_new else R.drawable.ic_hint_new_text,
                            R.dimen.feature_hint_full_icon_to_text)
        ).setBackgroundResource(R.color.color_primary_10).setTextPadding(0.0f).setFocalPadding(R.dimen.feature_hint_full_focal_padding)
        .setPromptBackground(PromptDividerLine(context.getThemeColor(R.attr.colorSurface),
                              resources.getDimension(R.dimen.feature_hint_full_line_space)))
        .setAutoDismiss(false).setCaptureTouchEventOutsidePrompt(true).setFocalRadius(R.dimen.feature_hint_full_radius
        ).setIdleAnimationEnabled(false).setBackButtonDismissEnabled(true).setBackgroundColour(ContextCompat.getColor(context,
                                                           R.color.color_control_normal_82)).setOnDismiss(this)
        .setDismissTargets(
          OnboardingEvent.OnboardProfileSettingsEvent("complete"),
          OnboardingEvent.OnboardProfileSettingsEvent("skip"))
    return prompt
  }

  protected override fun shouldShow(): Boolean {
    val depositionsTotal = interactions.getCount(R.string.inter_view_timeline_master) + interactions.getCount(R.string.inter_view_chat_master) + interactions.getCount(R.string.inter_view_document_master) + interactions.getCount(R.string.inter_view_profile_master)
    // Needs the base check, no recorded global CTA touches and a view sum above one. For example,
    // counts 1, 0, 0, 1 sum to 2 and pass, while a single timeline view sums to 1 and fails.
    return super.shouldShow() && interactions.getTotal(R.string.inter_touch_global_cta) == 0 && depositionsTotal > 1
  }

  public override fun run() {
    // the dismiss callback is skipped while the prompt is in state 4
    if (prompt?.getState() != 4) {
        // A null prompt also passes the check, so the runnable still runs.
        onDismiss?.run()
    }
  }

  private var onDismiss: Runnable? = null

  public override val hintId: Int get() {
    return R.string.inter_view_featurehint_global_cta
  }
}
