/*
 * Sends a chat message with a document attached through the picker while a ChatClient agent is on
 * the other side. The test then checks the socket event the agent receives and the lines the
 * server stores. After the agent joins, the test types the message and starts the picker for a
 * result. It picks the profile and the document, then sends, which returns the result to the chat.
 * Finally, tapping the document message opens the PDF view under the document's title.
 */
package de.quaneza.mobile.app

import android.widget.TextView
import de.quaneza.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** A document attached to a chat message through the document picker. */
@RunWith(de.quaneza.mobile.host.AppHost::class)
class ChatAttachTest {
    @get:Rule val app = App()

    @Test
    fun pickedDocumentIsSentAndOpensFromTheChat() {
        app.signIn()
        val agent = ChatClient(app)
        app.tab(1).tab(2).awaitText("Start a chat").tap("Start a chat").newIntent().awaitView(R.id.messageInput)
        app.type(R.id.messageInput, "A question on my invoice").tap(R.id.sendButton).awaitView(R.id.solved_button)
        // The conversation id comes from the CONVERSATION_CREATED event that the agent's socket
        // receives.
        val id = agent.next("CONVERSATION_CREATED").getString("conversationId")
        agent.join(id)
        app.awaitText("Lea from Service has joined the conversation")

        // the picker: whose document, which one, the message that goes with it
        app.type(R.id.messageInput, "Here it is").tap(R.id.attachDocumentButton)
        // The attach button launches the picker for a result, and this call brings that screen up.
        app.startNextForResult()
        app.awaitText("Ben Beispiel").tap("Anna Beispiel").tap("Continue")
        app.awaitText("Invoice Dr. Weber").tap("Invoice Dr. Weber")
        // returnNextResult passes the picker's result back to the chat once the message has been
        // sent.
        app.awaitText("Here it is").tap(R.id.sendButton).returnNextResult()

        val sent = agent.next("MESSAGE")
        assertEquals("document Invoice Dr. Weber p-anna", sent.getString("type") + " " +
            sent.getJSONObject("data").let { it.getString("documentTitle") + " " + it.getString("documentOwnerProfileId") })
        // The store's first line is the conversation's status, and each later line is the sender's
        // profile id and text, with the attached document's title in brackets.
        assertEquals(listOf("sent null null", "p-anna: A question on my invoice", "p-anna: Here it is [Invoice Dr. Weber]"),
            app.server.store.chat(id))

        // the document message opens the document
        app.awaitText("Invoice Dr. Weber").tap("Invoice Dr. Weber").awaitView(R.id.pdfView)
        assertEquals("Invoice Dr. Weber", app.find<TextView>(R.id.twoLineTitle).text.toString())
        agent.close()
    }
}
