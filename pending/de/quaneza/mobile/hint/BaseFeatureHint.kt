package de.quaneza.mobile.hint

import androidx.annotation.i_2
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

    @i_2
    override fun reset() {
        // Only drops the prompt reference; recorded interactions stay, so shouldShow() stays
        // false.
        prompt = null
    }

    override fun showIfNeeded(controller: Controller, onDismissed: Runnable?) {
        // Returns without running onDismissed, so a HintQueue waiting on it does not advance.
        if (!controller.c1() || controller.d1() || controller.e1())
            return

        if (shouldShow()) {
            // Recorded before the prompt is built, so the hint counts as shown even if U0()
            // returns null.
            markShown()
            prompt = createPrompt(controller, onDismissed).U0()
        } else {
            // Continue only when there is no earlier prompt or it has reached state 4 or 6
            if (prompt?.h()?.let { it !in arrayOf(4, 6) } != true) {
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
