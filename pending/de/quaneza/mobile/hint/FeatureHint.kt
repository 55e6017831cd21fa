package de.quaneza.mobile.hint

import android.view.View
import androidx.annotation.AttrRes
import androidx.annotation.StringRes
import androidx.annotation.n_2
import androidx.core.content.ContextCompat
import com.bluelinelabs.conductor.Controller
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.AnalyticsEvent
import de.quaneza.mobile.support.HintButtonSpanner
import de.quaneza.mobile.support.HintLineSpanner
import de.quaneza.mobile.support.util.getTextAppearance
import de.quaneza.mobile.support.util.getThemeColor
import de.quaneza.mobile.support.util.getThemeInt
import de.quaneza.mobile.widget.ActivityPromptTarget
import de.quaneza.mobile.widget.LayoutChangeListener
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt
import uk.co.samuelwall.materialtaptargetprompt.o.d_2

/**
 * Prompt options for MaterialTapTargetPrompt which add some sensible defaults
 */
class FeatureHint(
    val controller: Controller,
    private val tracker: AnalyticsTracker,
) : d_2<FeatureHint>(ActivityPromptTarget(controller)) {

    private var onDismiss: Runnable? = null
    private var firstTarget: AnalyticsEvent? = null
    private var secondTarget: AnalyticsEvent? = null

    private var layoutListener: LayoutChangeListener? = null
    private var attachListener: Controller.LifecycleListener? = null

    /**
     * Defaults for body font, caption font and text colour; the setters below can override them
     * after construction.
     */
    init {
        val context = A().C()

        setTextAppearanceResource(R.attr.textAppearanceBody1)

        getTextAppearance(context, getThemeInt(context, R.attr.textAppearanceCaption)).apply {
            I0(font)
            G0(textSize)
        }

        W(true)
        b0(A().e().getDimension(R.dimen.feature_hint_space_to_focal))
        setTextColorResource(R.attr.colorOnPrimary)
    }

    // States 4 and 6 end the prompt and clean up; 5 and 7 log the matching dismiss target
    private fun handlePromptState(prompt: MaterialTapTargetPrompt, state: Int) =
        when (state) {
            // Detaches both listeners added in U0(); onDismiss runs first. If Z0() is null here,
            // the layout listener is left on the old view.
            4, 6 -> {
                onDismiss?.run()
                controller.Z0()?.removeOnLayoutChangeListener(layoutListener)
                attachListener?.let {
                    controller.M1(it)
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
     * If super.U0() returns null, onDismiss still runs so anything waiting on it continues. If
     * Z0() is null, null is returned and onDismiss is not run.
     */
    override fun U0(): MaterialTapTargetPrompt? {
        val prompt = super.U0()

        if (prompt == null) {
            onDismiss?.run()
        } else {
            val view = controller.Z0() ?: return null

            // Registered on the controller view; removed again in state 4 or 6.
            layoutListener = LayoutChangeListener({ prompt.f() }).also {
                view.addOnLayoutChangeListener(it)
            }

            // Removes itself after firing once, or is removed in state 4 or 6 if it has not fired
            // yet.
            attachListener = DismissOnChangeEndListener(prompt).also {
                controller.v0(it)
            }
        }

        return prompt
    }

    override fun a(): MaterialTapTargetPrompt? {
        // Installed before super.a() runs, so dismiss tracking and cleanup apply to the prompt it
        // builds.
        z0 { prompt, state ->
            handlePromptState(prompt, state)
        }

        return super.a()
    }

    fun setIconResource(@n_2 iconId: Int) = apply {
        U(ContextCompat.f(A().C(), iconId))
    }

    fun setSecondaryTextResource(@StringRes textResId: Int): FeatureHint {
        val context = A().C()

        return super.C0(
            HintButtonSpanner(context)
                .createSpannable(
                    context.getString(textResId)
                )
        )
    }

    fun setBackgroundResource(@n_2 bgResId: Int) = apply {
        a0(ContextCompat.f(A().C(), bgResId))
    }

    fun setOnDismiss(onDismiss: Runnable?) = apply {
        this.onDismiss = onDismiss
    }

    override fun o0(primaryTextId: Int): FeatureHint =
        q0(
            A().C().getString(primaryTextId)
        )

    /**
     * text must be non-null; null throws NullPointerException.
     */
    override fun q0(text: String?): FeatureHint =
        super.p0(
            HintLineSpanner(A().C())
                .createSpannable(text!!)
        )

    fun setTextAppearanceResource(@AttrRes style: Int) = apply {
        val context = A().C()

        getTextAppearance(context, getThemeInt(context, style)).apply {
            v0(font)
            t0(textSize)
        }
    }

    fun setTextColorResource(@AttrRes color: Int) = apply {
        getThemeColor(A().C(), color).let {
            E0(it)
        }
    }

    /**
     * firstTarget is logged in state 7, secondTarget in state 5; either may be null to log
     * nothing.
     */
    fun setDismissTargets(firstTarget: AnalyticsEvent?, secondTarget: AnalyticsEvent?) = apply {
        this.secondTarget = secondTarget
        this.firstTarget = firstTarget
    }

    class DismissOnChangeEndListener(
        private val prompt: MaterialTapTargetPrompt
    ) : Controller.LifecycleListener() {

        /**
         * Calls prompt.f() once, then unregisters itself, so it fires at most once per prompt.
         */
        override fun u(controller: Controller, view: View) {
            super.u(controller, view)

            prompt.f()

            controller.M1(this)
        }
    }
}
