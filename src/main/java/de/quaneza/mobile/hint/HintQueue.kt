/*
 * Shows queued hints one at a time, lowest priority value first. Each showIfNeeded call removes
 * the head and shows it. When that hint reports dismissal, the entry's own callback runs, and then
 * the method recurses with the final callback. Once the queue is empty, the final callback runs.
 * Equal priorities have no guaranteed order, and reset leaves entries queued.
 */
package de.quaneza.mobile.hint

import com.bluelinelabs.conductor.Controller
import java.util.PriorityQueue

class HintQueue : Hint {
    val pendingCount get() = queue.size

    private val queue = PriorityQueue<QueuedHint>(2, ::comparePriority)

    override fun reset() = queue.forEach { it.hint.reset() }

    override fun showIfNeeded(controller: Controller, onDismissed: Runnable?) {
        if (queue.isEmpty()) {
            onDismissed?.run()
        } else {
            val queued = queue.remove()

            queued.hint.showIfNeeded(controller) {
                queued.onDismissed?.run()

                showIfNeeded(controller, onDismissed)
            }
        }
    }

    fun enqueue(priority: Int, hint: Hint, onDismissed: Runnable? = null) {
        queue += QueuedHint(priority, hint, onDismissed)
    }

    private fun comparePriority(a: QueuedHint, b: QueuedHint) =
        a.priority - b.priority

    private class QueuedHint(
        val priority: Int,
        val hint: Hint,
        val onDismissed: Runnable? = null
    )
}
