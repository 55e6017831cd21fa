package de.quaneza.mobile.app

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import backend.Store
import de.quaneza.mobile.R
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The chat's feature hints, each shown once. */
@RunWith(de.quaneza.mobile.host.AppHost::class)
class ChatHintsTest {
    @get:Rule val app = App()

    /** The feature hint on screen (a tap target prompt over the window). */
    private fun prompt(): View? {
        fun find(v: View): View? = if (v.javaClass.simpleName == "PromptView") v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return app.windows().firstNotNullOfOrNull(::find)
    }

    /** Waits for the hint pointing at [target], checks its text, and taps the target through it. */
    private fun tapHint(target: Int, text: String) {
        app.settle({ prompt()?.contentDescription?.startsWith(text) == true })
        val hint = prompt()!!
        val at = IntArray(2).also { app.find<View>(target).getLocationInWindow(it) }
        val x = at[0] + app.find<View>(target).width / 2f
        val y = at[1] + app.find<View>(target).height / 2f
        val now = SystemClock.uptimeMillis()
        hint.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        hint.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0))
        app.settle({ hint.parent == null })
    }

    @Test
    fun chatHintsShowOnce() {
        val customer = ChatClient(app, Store.DEMO_EMAIL, Store.DEMO_PASSWORD)
        customer.start("Where is my card?")
        customer.close()

        // the chat overview: the main action's hint, then (next time) the archive's
        app.signIn().tab(1)
        tapHint(R.id.navigationAction, "Tap here to upload documents, start a chat and more.")
        app.tab(0).tab(1)
        tapHint(R.id.toolbarChatArchiveAction, "Find your closed conversations in the archive.")
        app.tab(0).tab(1).awaitText("Where is my card?")
        assertNull(prompt())

        // a conversation: attaching, then marking it solved
        app.tap("Where is my card?")
        tapHint(R.id.attachDocumentButton, "Attach a document to your message here.")
        tapHint(R.id.solved_button, "Mark the conversation as solved to move it to the archive.")
        app.activity.onBackPressed()
        app.settle().tap("Where is my card?").awaitView(R.id.messageInput)
        app.settle({ app.shows("Where is my card?") }).settle()
        assertNull(prompt())
    }
}
