package de.quaneza.mobile.host

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A loopback HTTP server for tests: each route answers a request with a status and a JSON body
 * and every request is recorded (header names in lower case).
 */
class LocalServer : AutoCloseable {
    class Request(val method: String, val path: String, val headers: Map<String, String>, val body: String)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
    val requests = CopyOnWriteArrayList<Request>()
    val url get() = "http://127.0.0.1:${server.address.port}/"

    fun route(path: String, answer: (Request) -> Pair<Int, String>) {
        server.createContext(path) { exchange ->
            val request = Request(
                exchange.requestMethod,
                exchange.requestURI.toString(),
                exchange.requestHeaders.mapKeys { it.key.lowercase() }.mapValues { it.value.first() },
                exchange.requestBody.readBytes().decodeToString()
            )
            requests.add(request)
            val (status, body) = answer(request)
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    override fun close() = server.stop(0)

    companion object {
        /** An unsigned JWT with subject [sub], issued at [iat] and expiring at [exp] (seconds). */
        fun jwt(sub: String, iat: Long, exp: Long): String {
            val encoder = Base64.getUrlEncoder().withoutPadding()
            fun part(json: String) = encoder.encodeToString(json.toByteArray())
            return part("""{"alg":"none"}""") + "." + part("""{"sub":"$sub","iat":$iat,"exp":$exp}""") + ".c2ln"
        }

        fun tokenJson(access: String, refresh: String) = """{"access_token":"$access","refresh_token":"$refresh"}"""
    }
}
