package de.quaneza.mobile.app

import android.graphics.Paint
import android.widget.EditText
import android.widget.TextView
import de.quaneza.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The video consultation asked for from the main action, as the server reports the contract and the profile. */
@RunWith(de.quaneza.mobile.host.AppHost::class)
class ChatVideoConsultationTest {
    @get:Rule val app = App()

    private fun askForVideoConsultation() = app.tab(1).tab(2).awaitText("Video consultation").tap("Video consultation").newIntent()

    @Test
    fun refusedWarnedOrStartedAsTheProfileAndContractSay() {
        // Anna's profile has video consultations disabled.
        app.signIn()
        askForVideoConsultation().awaitText("Video consultations are currently not available.").tap("OK")

        // Her contract turns collective at the server; the profile tab's refresh brings it in.
        app.server.store.addProductGroup("p-anna", "company")
        app.openProfileTab().swipeDown(R.id.swipeRefresh).settle(timeoutMs = 1500)
        askForVideoConsultation().awaitText("Video consultations take place in a separate app. Please install it from the store.")
        app.tap("Open store")
        assertEquals(app.activity.getString(R.string.VideoConsultation_Store_Android_Url),
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)

        // Ben's profile has them enabled: the consent comes first and reaches the server (the app gives consents for the primary
        // profile), then the chat opens with the request.
        app.back().openProfileTab().tap("Switch profile").awaitText("Ben Beispiel").tap("Ben Beispiel").tap("Continue").awaitText("Q-100200301")
        askForVideoConsultation().awaitText("Agree").tap("Agree")
        app.settle({ app.server.store.consentOf("p-anna", "video_consultation") == true })
        app.settle({ app.findOrNull<EditText>(R.id.messageInput)?.text?.toString() == "I would like to book a video consultation." })

        // A second request as Ben: the consent is read where the app keeps it, so no dialog shows and the chat opens again.
        app.find<EditText>(R.id.messageInput).setText("")
        app.back()
        askForVideoConsultation()
        app.settle({ app.findOrNull<EditText>(R.id.messageInput)?.text?.toString() == "I would like to book a video consultation." })
        assertFalse(app.shows("Agree"))

        // Sent, the agent answers with a voucher: Ben's profile reports the account's consent, so the voucher opens its link.
        val agent = ChatClient(app)
        app.tap(R.id.sendButton)
        val id = agent.next("CONVERSATION_CREATED").getString("conversationId")
        agent.join(id)
        agent.say(id, VOUCHER)
        app.awaitText("VC-4711")
        assertEquals(0, app.find<TextView>(R.id.eedoctorCode).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG)
        app.tap("VC-4711").awaitText("You are about to leave the app and open an external website.").tap("Open link")
        assertEquals(VOUCHER, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
        agent.close()
    }

    private companion object {
        const val VOUCHER = "https://app.eedoctors.com/voucher?code=VC-4711"
    }
}
