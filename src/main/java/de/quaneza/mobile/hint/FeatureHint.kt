/*
 * Configures tap-target prompt options for a Conductor controller, with theme-based text styling
 * applied in init and chainable setters for text, colours, the dismiss callback and analytics
 * events. create() installs a state listener before super.create() builds the prompt. show() then
 * attaches two listeners that dismiss the prompt: one on the controller view's layout changes and
 * one on the controller's detach. When the prompt reaches an ending state, the state listener runs
 * onDismiss and removes both listeners. In the other handled states it logs the matching analytics
 * event.
 */
package de.quaneza.mobile.hint

import android.view.View
import androidx.annotation.AttrRes
import androidx.annotation.StringRes
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.bluelinelabs.conductor.Controller
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.AnalyticsEvent
import de.quaneza.mobile.support.HintButtonSpanner
import de.quaneza.mobile.support.HintLineSpanner
import de.quaneza.mobile.deeplinks.util.getTextAppearance
import de.quaneza.mobile.deeplinks.util.getThemeColor
import de.quaneza.mobile.deeplinks.util.getThemeInt
import de.quaneza.mobile.widget.ActivityPromptTarget
import de.quaneza.mobile.widget.LayoutChangeListener
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt
import uk.co.samuelwall.materialtaptargetprompt.extras.PromptOptions

/**
 * Prompt options for MaterialTapTargetPrompt which add some sensible defaults
 */
class FeatureHint(
    val controller: Controller,
    private val tracker: AnalyticsTracker,
) : PromptOptions<FeatureHint>(ActivityPromptTarget(controller)) {

    /**
     * Runs when the prompt reaches state 4 or 6, and also when super.show() returns null; the
     * setter may pass null to clear it.
     */
    private var onDismiss: Runnable? = null
    /**
     * Logged on state 7, while secondTarget is logged on state 5; a null target means that state
     * logs nothing.
     */
    private var firstTarget: AnalyticsEvent? = null
    private var secondTarget: AnalyticsEvent? = null

    /**
     * Both references are kept only so the end-state branch can remove them, and each successful
     * show() overwrites them.
     */
    private var layoutListener: LayoutChangeListener? = null
    private var attachListener: Controller.LifecycleListener? = null

    init {
        // The context comes from the resource finder of the target built from the controller
        // passed to the constructor.
        val context = getResourceFinder().getContext()

        // Primary text gets its font and size from the body text appearance by default; a later
        // call to setTextAppearanceResource replaces them.
        setTextAppearanceResource(R.attr.textAppearanceBody1)

        // Secondary text takes its typeface and size from the caption style that the theme
        // attribute resolves to.
        context.getTextAppearance(context.getThemeInt(R.attr.textAppearanceCaption)).apply {
            setSecondaryTextTypeface(getFont())
            setSecondaryTextSize(getTextSize())
        }

        setCaptureTouchEventOutsidePrompt(true)
        // getDimension returns the dimension in pixels as a float.
        setFocalPadding(getResourceFinder().getResources().getDimension(R.dimen.feature_hint_space_to_focal))
        // Despite its name, this sets only the secondary text colour, read from the theme's
        // colorOnPrimary attribute.
        setTextColorResource(R.attr.colorOnPrimary)
    }

    // States 4 and 6 end the prompt and clean up; 5 and 7 log the matching dismiss target
    private fun handlePromptState(prompt: MaterialTapTargetPrompt, state: Int) =
        when (state) {
            // Detaches both listeners added in show(); onDismiss runs first. If getView() is null here,
            // the layout listener is left on the old view.
            4, 6 -> {
                onDismiss?.run()
                controller.getView()?.removeOnLayoutChangeListener(layoutListener)
                attachListener?.let {
                    controller.removeLifecycleListener(it)
                }
            }
            5 ->
                secondTarget?.let { tracker.logEvent(it) }
            7 ->
                firstTarget?.let { tracker.logEvent(it) }
            else -> {
            }
        }

    /**
     * If super.show() returns null, onDismiss still runs so anything waiting on it continues. If
     * getView() is null, null is returned and onDismiss is not run.
     */
    override fun show(): MaterialTapTargetPrompt? {
        val prompt = super.show()

        if (prompt == null) {
            onDismiss?.run()
        } else {
            val view = controller.getView() ?: return null

            // The listener's reference is stored so that the state-4/6 branch can remove it from
            // the controller's view.
            layoutListener = LayoutChangeListener({ prompt.dismiss() }).also {
                view.addOnLayoutChangeListener(it)
            }

            // The controller's preDetach dismisses the prompt and then unregisters this listener.
            attachListener = DismissOnChangeEndListener(prompt).also {
                controller.addLifecycleListener(it)
            }
        }

        return prompt
    }

    override fun create(): MaterialTapTargetPrompt? {
        // Installed before super.create() runs, so dismiss tracking and cleanup apply to the prompt it
        // builds.
        setPromptStateChangeListener { prompt, state ->
            handlePromptState(prompt, state)
        }

        return super.create()
    }

    /**
     * Despite its name, this sets the prompt's background colour from a colour resource.
     */
    fun setIconResource(@ColorRes iconId: Int) = apply {
        setBackgroundColour(ContextCompat.getColor(getResourceFinder().getContext(), iconId))
    }

    /**
     * The string is converted by HintButtonSpanner, and the resulting spannable is passed as the
     * secondary text.
     */
    fun setSecondaryTextResource(@StringRes textResId: Int): FeatureHint {
        val context = getResourceFinder().getContext()

        return super.setSecondaryText(
            HintButtonSpanner(context)
                .createSpannable(
                    context.getString(textResId)
                )
        )
    }

    /**
     * This sets the focal area's colour, not the prompt background.
     */
    fun setBackgroundResource(@ColorRes bgResId: Int) = apply {
        setFocalColour(ContextCompat.getColor(getResourceFinder().getContext(), bgResId))
    }

    fun setOnDismiss(onDismiss: Runnable?) = apply {
        this.onDismiss = onDismiss
    }

    /**
     * This delegates to the overridden setPrimaryText(Int), so the text still passes through
     * HintLineSpanner.
     */
    fun setPrimaryTextResource(@StringRes textResId: Int): FeatureHint = setPrimaryText(textResId)

    override fun setPrimaryText(primaryTextId: Int): FeatureHint =
        setPrimaryText(
            getResourceFinder().getContext().getString(primaryTextId)
        )

    /**
     * The nullable parameter is dereferenced with !!, so a null text throws NullPointerException.
     */
    override fun setPrimaryText(text: String?): FeatureHint =
        super.setPrimaryText(
            HintLineSpanner(getResourceFinder().getContext())
                .createSpannable(text!!)
        )

    /**
     * The theme attribute is resolved to a style, and its font and size are copied to the primary
     * text only.
     */
    fun setTextAppearanceResource(@AttrRes style: Int) = apply {
        val context = getResourceFinder().getContext()

        context.getTextAppearance(context.getThemeInt(style)).apply {
            setPrimaryTextTypeface(getFont())
            setPrimaryTextSize(getTextSize())
        }
    }

    /**
     * Only the secondary text colour is changed; the primary text colour is left at its existing
     * value.
     */
    fun setTextColorResource(@AttrRes color: Int) = apply {
        getResourceFinder().getContext().getThemeColor(color).let {
            setSecondaryTextColour(it)
        }
    }

    /**
     * The parameters are assigned in reverse order, but each value goes to its own field, so the
     * order has no effect.
     */
    fun setDismissTargets(firstTarget: AnalyticsEvent?, secondTarget: AnalyticsEvent?) = apply {
        this.secondTarget = secondTarget
        this.firstTarget = firstTarget
    }

    /**
     * show() creates one of these for each prompt it displays.
     */
    class DismissOnChangeEndListener(
        private val prompt: MaterialTapTargetPrompt
    ) : Controller.LifecycleListener() {

        /**
         * Calls prompt.dismiss() once, then unregisters itself, so it fires at most once per prompt.
         */
        override fun preDetach(controller: Controller, view: View) {
            super.preDetach(controller, view)

            prompt.dismiss()

            controller.removeLifecycleListener(this)
        }
    }
}
