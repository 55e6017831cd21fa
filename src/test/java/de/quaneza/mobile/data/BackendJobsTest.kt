/*
 * Exercises the test backend's jobs through the app's own Retrofit interfaces, raw HTTP calls and
 * Socket.IO clients, with one BackendRule shared by the whole class. Each test first signs in for
 * a token, then acts and checks what the backend stores or answers. Four areas are covered: a
 * document built from uploaded pages, chat delivery between a customer socket and an agent socket,
 * a booking that shows on the timeline, and the error statuses the app reacts to. Socket callbacks
 * arrive on other threads and are handed to the test thread through blocking queues polled for ten
 * seconds.
 */
package de.quaneza.mobile.data

import backend.Store
import de.quaneza.mobile.appupdate.VersionApi
import de.quaneza.mobile.data.appointment.AppointmentData
import de.quaneza.mobile.data.appointment.AppointmentDateAsap
import de.quaneza.mobile.data.appointment.AppointmentDoctor
import de.quaneza.mobile.data.appointment.TimeSlot
import de.quaneza.mobile.data.chat.MessageStatus
import de.quaneza.mobile.data.chat.MessageText
import de.quaneza.mobile.data.documents.NewDocument
import de.quaneza.mobile.data.healthcheckups.HealthCheckupApi
import de.quaneza.mobile.data.todos.ToDoApi
import de.quaneza.mobile.data.transfer.DataType
import de.quaneza.mobile.data.transfer.FileUploadService
import de.quaneza.mobile.data.transfer.Page
import de.quaneza.mobile.data.transfer.ProgressRequestBody
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.HttpException
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/**
 * Robolectric with the plain Application class, so the Android classes the API code touches exist
 * without starting the app's own Application.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BackendJobsTest {
    companion object {
        @ClassRule @JvmField val backend = BackendRule()
        private const val ANNA = "/api/user/customer/profiles/p-anna"
    }

    /**
     * A blank RGB image encoded as JPEG in memory; its size later shows up in the PDF.
     */
    private fun jpeg(width: Int, height: Int) =
        ByteArrayOutputStream().also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()

    @Test
    fun uploadedPagesBecomeAListedDocumentWithItsPdfAndDoTheToDo() {
        val token = backend.signIn()
        val upload = backend.api(FileUploadService::class.java, token)
        // Each page is uploaded on its own, and the uuid in the answer is its file id; the
        // progress callback is ignored.
        val fileIds = listOf(jpeg(40, 30), jpeg(20, 10)).map { bytes ->
            upload.uploadFile("p-anna", ProgressRequestBody(Page(bytes, DataType.JPEG)) { _, _ -> }).execute().body()!!.uuid
        }
        val todos = backend.api(ToDoApi::class.java, token)
        // Taken before the document exists, so the count after it can be compared.
        val openBefore = todos.getOpenToDosCount("p-anna").blockingGet().count
        // Picks an upload to-do still waiting on the customer, to link the new document to it.
        val todoId = backend.list(backend.http("GET", "$ANNA/customer-todos", token).second)
            .first { it["action"].asString == "upload_document" && it["state"].asString == "customer_action_required" }["id"].asString

        val (status, created) = backend.http("POST", "$ANNA/documents", token, NewDocument(fileIds, true, false, todoId))
        assertEquals(200, status)
        val documentId = backend.json(created)["uuid"].asString
        val listed = backend.list(backend.http("GET", "$ANNA/documents", token).second)
        // Two uploaded files give a name ending in "(2 pages)".
        assertTrue(listed.first { it["uuid"].asString == documentId }["name"].asString.endsWith("(2 pages)"))
        val pdf = backend.http("GET", "$ANNA/documents/$documentId/aggregate-pdf", token).second
        // The aggregate PDF has two pages, and the first page's image keeps the 40×30 size it was
        // uploaded with.
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("/Count 2") && pdf.contains("/Width 40 /Height 30"))
        // Linking the document to the to-do closed exactly one to-do.
        assertEquals(openBefore - 1, todos.getOpenToDosCount("p-anna").blockingGet().count)
        // a file serves one document only
        assertEquals(400, backend.http("POST", "$ANNA/documents", token, NewDocument(fileIds, true, false, null)).first)
    }

    /**
     * Passes the token as a query parameter on the chat path and blocks until connected. If no
     * connect comes within 10 s, poll returns null and !! throws.
     */
    private fun socket(token: String): Socket {
        val options = IO.Options().apply { query = "token=$token"; path = "/chat/socket.io" }
        val connected = LinkedBlockingQueue<Boolean>()
        return IO.socket(URI.create(backend.url), options).apply {
            on(Socket.EVENT_CONNECT) { connected.add(true) }
            connect()
            assertTrue(connected.poll(10, TimeUnit.SECONDS)!!)
        }
    }

    /**
     * Emits with an acknowledgement and returns its first argument; no answer within 10 s makes !!
     * throw.
     */
    private fun Socket.ask(event: String, data: JSONObject): JSONObject {
        val answer = LinkedBlockingQueue<JSONObject>()
        emit(event, data, Ack { answer.add(it[0] as JSONObject) })
        return answer.poll(10, TimeUnit.SECONDS)!!
    }

    /**
     * The listener must be registered before the event is triggered, which is why the test sets up
     * every inbox before the first emit.
     */
    private fun Socket.inbox(event: String) = LinkedBlockingQueue<String>().also { queue -> on(event) { queue.add(it[0].toString()) } }

    private fun text(conversationId: String, content: String) =
        JSONObject().put("conversationId", conversationId).put("type", "text").put("data", JSONObject().put("content", content))

    @Test
    fun chatMessagesAreDeliveredOverTheSocket() {
        val customerToken = backend.signIn()
        val customer = socket(customerToken)
        val agent = socket(backend.signIn(Store.AGENT_EMAIL, Store.AGENT_PASSWORD))
        // The finally block closes both sockets even when an assertion fails.
        try {
            val createdForAgent = agent.inbox("CONVERSATION_CREATED")
            val agentInbox = agent.inbox("MESSAGE")
            val customerInbox = customer.inbox("MESSAGE")
            val partnerJoined = customer.inbox("PARTNER_JOINED")

            val id = customer.ask("INIT_CONVERSATION", JSONObject().put("profileId", "p-anna").put("name", "Anna")).getString("conversationId")
            assertTrue(createdForAgent.poll(10, TimeUnit.SECONDS)!!.contains(id))
            // The agent joins by conversation id, which sends PARTNER_JOINED to the customer.
            agent.ask("INIT_CONVERSATION", JSONObject().put("conversationId", id))
            assertTrue(partnerJoined.poll(10, TimeUnit.SECONDS)!!.contains("agent-lea"))

            // the sender's acknowledgement is the stored message, as ChatSocket's SendMessageListener parses it
            val sent = backend.gson.fromJson(customer.ask("MESSAGE", text(id, "Is my invoice paid?")).toString(), MessageText::class.java)
            val delivered = backend.gson.fromJson(agentInbox.poll(10, TimeUnit.SECONDS), MessageText::class.java)
            // The delivered copy carries the same id as the sender's acknowledgement.
            assertEquals(sent.messageId to "Is my invoice paid?", delivered.messageId to delivered.getContent())
            assertEquals("p-anna" to MessageStatus.SENT, delivered.author.id to delivered.status)

            agent.ask("MESSAGE", text(id, "Yes, yesterday."))
            val reply = backend.gson.fromJson(customerInbox.poll(10, TimeUnit.SECONDS), MessageText::class.java)
            assertEquals("Yes, yesterday." to "agent-lea", reply.getContent() to reply.author.id)
            // Two messages exist, yet the count is 1: only the agent's reply is unread for the
            // customer.
            val unread = backend.json(backend.http("GET", "/chat/api/conversations/unread-count?archived=false", customerToken).second)
            assertEquals(1, unread["totalUnreadCount"].asInt)
        } finally {
            customer.close()
            agent.close()
        }
    }

    @Test
    fun bookedAppointmentIsListedOnTheTimeline() {
        val token = backend.signIn()
        // Fetches the doctor-type identifiers offered for one profile.
        val types = { profile: String ->
            backend.list(backend.http("GET", "appointments/doctor-types?profile_id=$profile", token).second).map { it["identifier"].asString }
        }
        // The offered types differ by profile.
        assertTrue("pediatrician" in types("p-ben") && "gynecologist" !in types("p-ben") && "gynecologist" in types("p-anna"))

        val booking = AppointmentData("p-anna", AppointmentDoctor("specialist", "dermatologist", "Berlin", "10115", "Dr. Weber",
            "+49 30 5550100", null), "screening", AppointmentDateAsap(timeSlots = listOf(TimeSlot.MORNING)), "Mole check", null, true)
        // A booking is accepted with 204 and no body.
        assertEquals(204, backend.http("POST", "appointments/appointment", token, booking).first)

        val events = backend.list(backend.http("GET", "$ANNA/timeline-events", token).second)
        // The booking is the newest timeline event and starts unread.
        assertEquals("Appointment request: Dermatologist" to false, events[0]["title"].asString to events[0]["read"].asBoolean)
    }

    @Test
    fun errorsAreAnsweredWhereTheAppHandlesThem() {
        val token = backend.signIn()
        // a token not signed by the server: 401 with the code AuthGatewayFactory's authenticator retries on
        val (status, body) = backend.http("GET", "/api/user/customer/profiles", "a.b.c")
        assertEquals(401 to 10002, status to backend.json(body)["error"].asJsonObject["code"].asInt)
        // another account's profile: 403, on which the app drops its stored profile id
        assertEquals(403, backend.http("GET", "$ANNA/documents", backend.signIn(Store.AGENT_EMAIL, Store.AGENT_PASSWORD)).first)
        // unknown ids: 404
        val unknownCheckup = assertThrows(HttpException::class.java) {
            // blockingGet rethrows the Retrofit HttpException, which keeps the HTTP status.
            backend.api(HealthCheckupApi::class.java, token).fetchCheckup("p-anna", "no-such-checkup").blockingGet()
        }
        assertEquals(404, unknownCheckup.code())
        assertEquals(404, backend.http("PUT", "$ANNA/documents/no-such-document/paid", token, "").first)
        // an IBAN with a wrong checksum: 400, IbanViewModel's isBadRequest
        assertEquals(400, backend.http("PUT", "$ANNA/bank-account", token, mapOf("iban" to "DE89370400440532013001")).first)
        // the version kill switch: found means killed (CheckVersionKilledUseCase), for versions below the minimum
        val versions = backend.api(VersionApi::class.java, basePath = "killswitch/")
        assertTrue(versions.fetchVersion("0.9").execute().isSuccessful)
        // The current version has no entry, so its fetch fails, meaning not killed.
        assertFalse(versions.fetchVersion("1.44.4").execute().isSuccessful)
    }
}
