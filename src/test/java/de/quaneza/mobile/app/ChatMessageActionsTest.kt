/*
 * Prepares a conversation of two clients, then in the app long-presses each side's message and
 * taps Copy. Each time it checks the clipboard, and for the agent's message also the toast.
 */
package de.quaneza.mobile.app

import android.content.ClipboardManager
import android.content.Context
import backend.Store
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/** The actions on a chat message: copy, the one action the code offers. */
@RunWith(de.quaneza.mobile.host.AppHost::class)
class ChatMessageActionsTest {
    @get:Rule val app = App()

    /**
     * Reads the first item of the primary clip; !! throws if the clipboard is empty.
     */
    private fun clipboard() = (app.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun messagesOfBothSidesAreCopied() {
        val customer = ChatClient(app, Store.DEMO_EMAIL, Store.DEMO_PASSWORD)
        val agent = ChatClient(app)
        val id = customer.start("My policy number is QZ-1234.")
        agent.join(id)
        agent.say(id, "Your claim number is C-778.")
        // Both clients close before sign-in, so the app loads the messages from the conversation's
        // history.
        customer.close()
        agent.close()

        app.signIn().tab(1).awaitText("Lea from Service").tap("Lea from Service").awaitText("Your claim number is C-778.")
        app.longPress("Your claim number is C-778.").tap("Copy")
        assertEquals("Your claim number is C-778.", clipboard())
        // ShadowToast returns the text of the most recent toast the app showed.
        assertEquals("Message copied to the clipboard", ShadowToast.getTextOfLatestToast())

        // The customer's own message offers the same Copy action.
        app.longPress("My policy number is QZ-1234.").tap("Copy")
        assertEquals("My policy number is QZ-1234.", clipboard())
    }
}
