/*
 * Plays the other side of the app's chat: it signs in over HTTP, connects a socket.io client with
 * the resulting token, and queues each server event by name. The constructor posts the credentials
 * and reads the six-character code from the server's last message to the email. It then exchanges
 * that code for an access token and opens the socket on the chat path. Listeners for EVENTS are
 * registered before connect, and the constructor waits up to 10 s for the connection. next and ask
 * each block for up to 10 s, and start, join, say and requestClose only build payloads for ask.
 */
package de.quaneza.mobile.app

import backend.Store
import com.google.gson.JsonParser
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The other side of the app's chat: a socket.io client of the backend stand-in, signed in over HTTP as the app
 * signs in (password, then the mailed code); the service agent by default.
 */
class ChatClient(app: App, email: String = Store.AGENT_EMAIL, password: String = Store.AGENT_PASSWORD) {
    /**
     * The backend runs on localhost at the port the test server reports.
     */
    private val url = "http://127.0.0.1:${app.server.port}/"
    private val http = OkHttpClient()
    private val socket: Socket
    /**
     * One queue per event name; the socket's listener threads fill the queues and the test thread
     * polls them.
     */
    private val inboxes = mutableMapOf<String, LinkedBlockingQueue<JSONObject>>()

    init {
        val credentials = post("api/auth/otto/accounts/api-credentials",
            JSONObject().put("email", email).put("password", password).put("app_type", "android"))
            .getString("api_credentials_token")
        // The verification code is the last six characters of the latest message the server sent
        // to this email.
        val code = app.server.lastMessageTo(email).takeLast(6)
        val token = http.newCall(Request.Builder().url("${url}api/auth/otto/accounts/api-credentials/$credentials")
            .header("X-ON-VERIFICATION-CODE", code).build()).execute().use { JSONObject(it.body!!.string()) }.getString("access_token")
        val connected = LinkedBlockingQueue<Boolean>()
        socket = IO.socket(URI.create(url), IO.Options().apply { query = "token=$token"; path = "/chat/socket.io" })
        // Registering before connect() means no event is lost in between; each event's first
        // argument is cast to JSONObject.
        for (event in EVENTS) inboxes[event] = LinkedBlockingQueue<JSONObject>().also { q -> socket.on(event) { q.add(it[0] as JSONObject) } }
        socket.on(Socket.EVENT_CONNECT) { connected.add(true) }
        socket.connect()
        // If no connect event arrives within 10 s, check throws with the email in its message.
        check(connected.poll(10, TimeUnit.SECONDS) == true) { "chat socket of $email did not connect" }
    }

    /**
     * Posts the body as JSON and parses the response body as JSON; use closes the response.
     */
    private fun post(path: String, body: JSONObject) = http.newCall(Request.Builder().url(url + path)
        .post(body.toString().toRequestBody("application/json".toMediaType())).build()).execute().use { JSONObject(it.body!!.string()) }

    /** The next [event] the server sent this client. */
    fun next(event: String): JSONObject = inboxes.getValue(event).poll(10, TimeUnit.SECONDS) ?: error("no $event within 10 s")

    /**
     * Emits the event with an acknowledgement and returns its first argument, or throws after 10 s
     * without one.
     */
    fun ask(event: String, data: JSONObject): JSONObject {
        val answer = LinkedBlockingQueue<JSONObject>()
        socket.emit(event, data, Ack { answer.add(it[0] as JSONObject) })
        return answer.poll(10, TimeUnit.SECONDS) ?: error("no answer to $event")
    }

    /** A customer's new conversation for Anna, with its first message; gives its id. */
    fun start(text: String) = ask("INIT_CONVERSATION", JSONObject().put("profileId", "p-anna").put("name", "Anna"))
        .getString("conversationId").also { say(it, text) }

    /**
     * Sends the same INIT_CONVERSATION event as start, but names an existing conversation instead
     * of a profile.
     */
    fun join(conversationId: String) = ask("INIT_CONVERSATION", JSONObject().put("conversationId", conversationId))

    fun say(conversationId: String, text: String) = ask("MESSAGE", JSONObject().put("conversationId", conversationId)
        .put("type", "text").put("data", JSONObject().put("content", text)))

    /** The agent asks the customer to close the conversation (and rate it). */
    fun requestClose(conversationId: String) = ask("CLOSE_CONVERSATION_REQUEST", JSONObject().put("conversationId", conversationId))

    /**
     * Emitted without an acknowledgement, so the call returns at once.
     */
    fun typing(conversationId: String) {
        socket.emit("TYPING", JSONObject().put("conversationId", conversationId))
    }

    fun close() = socket.close()

    companion object {
        // Only these names get an inbox; calling next with any other name fails in getValue.
        val EVENTS = listOf("CONVERSATION_CREATED", "MESSAGE", "TYPING", "PARTNER_JOINED", "CONVERSATION_STATUS_UPDATED",
            "CLOSE_CONVERSATION_REQUEST", "CONVERSATION_CLOSED", "CONVERSATION_REOPENED")
    }
}
