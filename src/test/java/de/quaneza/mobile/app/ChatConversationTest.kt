/*
 * Starts a conversation from the main action, has a ChatClient agent join and answer it, and
 * checks what the app, the agent and the server each record. A blank message is refused, and the
 * app's messages reach the agent as MESSAGE events. The agent's typing signal and reply show up in
 * the app. Text typed but not sent is still there after leaving and reopening the conversation.
 */
package de.quaneza.mobile.app

import android.view.View
import android.widget.EditText
import de.quaneza.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** A new conversation and its detail over the chat socket, the agent answering. */
@RunWith(de.quaneza.mobile.host.AppHost::class)
class ChatConversationTest {
    @get:Rule val app = App()

    @Test
    fun newConversationTheAgentJoinsAndAnswers() {
        app.signIn()
        val agent = ChatClient(app)
        app.tab(1).tab(2).awaitText("Start a chat").tap("Start a chat").newIntent().awaitView(R.id.messageInput)
        // With the agent connected, the notice that no agent is available is absent.
        assertNull(app.findOrNull<View>(R.id.agentsAvailable))

        // a blank message can't be sent
        app.type(R.id.messageInput, "   ")
        assertFalse(app.find<View>(R.id.sendButton).isEnabled)
        // The tap on the disabled button sends nothing, and the stored history below holds no
        // blank message.
        app.tap(R.id.sendButton)

        app.type(R.id.messageInput, "Is my invoice paid?").tap(R.id.sendButton).awaitView(R.id.solved_button)
        val id = agent.next("CONVERSATION_CREATED").getString("conversationId")
        agent.join(id)
        app.awaitText("Lea from Service has joined the conversation")
        app.type(R.id.messageInput, "It is from Dr. Weber.").tap(R.id.sendButton)
        assertEquals("It is from Dr. Weber.", agent.next("MESSAGE").getJSONObject("data").getString("content"))

        // The typing event makes the app show the agent's typing line.
        agent.typing(id)
        app.awaitText("Lea from Service is typing…")
        agent.say(id, "Yes, it was paid yesterday.")
        app.awaitText("Yes, it was paid yesterday.")
        assertEquals(listOf("sent null null", "p-anna: Is my invoice paid?", "p-anna: It is from Dr. Weber.",
            "agent-lea: Yes, it was paid yesterday."), app.server.store.chat(id))

        // text not sent is kept as the conversation's draft
        app.type(R.id.messageInput, "And the next one?")
        app.activity.onBackPressed()
        app.settle().tap("Yes, it was paid yesterday.").awaitText("Is my invoice paid?")
        assertEquals("And the next one?", app.find<EditText>(R.id.messageInput).text.toString())
        // Four lines are the status line plus three messages, so the draft was never sent.
        assertEquals(4, app.server.store.chat(id).size)
        agent.close()
    }
}
