package de.quaneza.mobile.hint

import androidx.annotation.CallSuper
import com.bluelinelabs.conductor.Controller
import de.quaneza.mobile.interactions.InteractionsRecorder
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt

abstract class BaseFeatureHint(
    protected val interactions: InteractionsRecorder
) : Hint {

    var prompt: MaterialTapTargetPrompt? = null

    abstract val hintId: Int

    abstract fun createPrompt(
        controller: Controller, onDismissed: Runnable?
    ): FeatureHint

    @CallSuper
    override fun reset() {
        // Only drops the prompt reference; recorded interactions stay, so shouldShow() stays
        // false.
        prompt = null
    }

    override fun showIfNeeded(controller: Controller, onDismissed: Runnable?) {
        // Returns without running onDismissed, so a HintQueue waiting on it does not advance.
        if (!controller.isAttached() || controller.isBeingDestroyed() || controller.isDestroyed())
            return

        if (shouldShow()) {
            // Recorded before the prompt is built, so the hint counts as shown even if show()
            // returns null.
            markShown()
            prompt = createPrompt(controller, onDismissed).show()
        } else {
            // Continue only when there is no earlier prompt or it has reached state 4 or 6
            if (prompt?.getState()?.let { it !in arrayOf(4, 6) } != true) {
                onDismissed?.run()
            }
        }
    }

    protected open fun markShown() {
        interactions.recordNext(hintId)
    }

    protected open fun shouldShow() =
        !interactions.hasAny(hintId)
}
