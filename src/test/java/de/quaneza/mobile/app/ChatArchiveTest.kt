package de.quaneza.mobile.app

import android.view.View
import backend.Store
import de.quaneza.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Closed conversations: rated, moved to the archive, read there. */
@RunWith(de.quaneza.mobile.host.AppHost::class)
class ChatArchiveTest {
    @get:Rule val app = App()

    private val rating = "How satisfied were you with Lea from Service?"

    @Test
    fun closedConversationsAreRatedAndReadInTheArchive() {
        val customer = ChatClient(app, Store.DEMO_EMAIL, Store.DEMO_PASSWORD)
        val agent = ChatClient(app)
        val card = customer.start("Where is my card?")
        agent.join(card)
        agent.say(card, "It was sent today.")
        val bill = customer.start("Is my bill paid?")
        agent.join(bill)
        agent.say(bill, "Yes, it is.")
        customer.close()

        // opening a conversation asks for no rating; the agent's close request does, at once
        app.signIn().tab(1).awaitText("It was sent today.").tap("It was sent today.").awaitText("Where is my card?")
        assertFalse(app.shows(rating))
        agent.requestClose(card)
        app.awaitText(rating).tap(R.id.rate4Button).tap(R.id.submitButton)
        app.awaitText("This conversation has been moved to the archive.")
        assertNull(app.findOrNull<View>(R.id.messageInput))
        assertEquals("closed read 4", app.server.store.chat(card)[0])
        app.activity.onBackPressed()

        // the customer marks the other one solved and skips the rating
        app.settle({ !app.shows("It was sent today.") }).tap("Yes, it is.").awaitText("Is my bill paid?")
        app.tap(R.id.solved_button).tap("OK").awaitText(rating).tap(R.id.skipButton)
        app.awaitText("This conversation has been moved to the archive.")
        assertEquals("closed pending null", app.server.store.chat(bill)[0])
        app.activity.onBackPressed()
        app.awaitText("No conversations yet")

        // the archive: both, with the one archived before; read-only, the rated one asks for no rating
        app.tap(R.id.toolbarChatArchiveActionParent).awaitText("Yes, it is saved. Anything else?")
        assertTrue(app.shows("It was sent today.") && app.shows("Yes, it is."))
        app.tap("It was sent today.").awaitView(R.id.archiveChatReopen)
        assertTrue(app.shows("Where is my card?"))
        assertNull(app.findOrNull<View>(R.id.messageInput))
        assertFalse(app.shows(rating))

        // the one whose rating was skipped asks for it again
        app.tap("Yes, it is.").awaitText(rating).tap(R.id.rate5Button).tap(R.id.submitButton)
        app.settle({ app.server.store.chat(bill)[0] == "closed read 5" })
        agent.close()
    }
}
