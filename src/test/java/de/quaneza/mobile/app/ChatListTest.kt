package de.quaneza.mobile.app

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Store
import de.quaneza.mobile.R
import de.quaneza.mobile.widget.MessageView
import de.quaneza.mobile.widget.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The chat tab's conversation list. */
@RunWith(de.quaneza.mobile.host.AppHost::class)
class ChatListTest {
    @get:Rule val app = App()

    /** Each row of the conversation list: partner, last message, unread dot shown. */
    private fun rows(): List<String> = app.find<RecyclerView>(R.id.conversationList).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }.sortedBy { list.getChildAdapterPosition(it) }.map { row ->
            listOf(R.id.partner, R.id.lastMessage).joinToString(" | ") { row.findViewById<TextView>(it).text } +
                if (row.findViewById<View>(R.id.unreadIndicator).visibility == View.VISIBLE) " •" else ""
        }
    }

    private fun chatTabDot() = app.find<BottomNavigationView>(R.id.bottomNavigationView).getItemViewAt(1).view
        .findViewById<View>(R.id.indicator).visibility == View.VISIBLE

    @Test
    fun conversationsWithLastMessageAndUnreadMarksAgentAvailabilityAndTheConnectionBanner() {
        // written earlier on another device; the agent answered one of them, then went offline
        val customer = ChatClient(app, Store.DEMO_EMAIL, Store.DEMO_PASSWORD)
        val agent = ChatClient(app)
        customer.start("Where is my card?")
        val invoice = customer.start("Is my invoice paid?")
        agent.join(invoice)
        agent.say(invoice, "Yes, it is paid.")
        customer.close()
        agent.close()

        app.signIn()
        assertTrue(chatTabDot())
        app.tab(1).settle({ app.find<RecyclerView>(R.id.conversationList).childCount == 2 })
        assertEquals(listOf("Lea from Service | Yes, it is paid. •", "New conversation | Where is my card?"), rows())
        assertFalse(app.shows("Is my new address saved?"))
        val banner = app.find<MessageView>(R.id.errorMessage)
        assertFalse(banner.isExpanded)

        // no agent online: the conversation says so
        app.tap("New conversation").awaitView(R.id.agentsAvailable)
        assertTrue(app.shows("Our team is currently not available."))
        app.activity.onBackPressed()

        // the network drops: the banner shows while the socket is down and is gone once it connects again
        app.settle().server.dropConnections()
        app.settle({ banner.isExpanded && app.shows("Connecting…") })
        app.settle({ !banner.isExpanded })

        // reading the answer marks the conversation read: on the server, in the list
        val agentBack = ChatClient(app)
        app.tap("Lea from Service").awaitText("Is my invoice paid?")
        assertEquals("read", agentBack.next("CONVERSATION_STATUS_UPDATED").getString("status"))
        app.activity.onBackPressed()
        app.settle({ rows().first() == "Lea from Service | Yes, it is paid." })
        agentBack.close()
    }
}
