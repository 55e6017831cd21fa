package de.quaneza.mobile.data

import backend.BackendServer
import backend.Store
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.rules.ExternalResource
import de.quaneza.mobile.cache.ApiClient
import de.quaneza.mobile.cache.ApiConfig
import java.net.ServerSocket

/**
 * Starts the backend stand-in (stubs/server) in-process on a free loopback port, and builds the app's Retrofit
 * interfaces against it through the app's ApiClient.
 */
class BackendRule : ExternalResource() {
    lateinit var server: BackendServer
    val url get() = "http://127.0.0.1:${server.port}/"
    val gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create()!!

    override fun before() {
        server = BackendServer(ServerSocket(0).use { it.localPort }).start()
    }

    override fun after() = server.stop()

    fun client(token: String?): OkHttpClient = OkHttpClient.Builder().addNetworkInterceptor { chain ->
        chain.proceed(chain.request().newBuilder().apply { if (token != null) header("Authorization", "Bearer $token") }.build())
    }.build()

    /** The app's ApiClient against the stand-in; with a token, the client also sends it as AuthGatewayFactory does. */
    fun <T> api(type: Class<T>, token: String? = null, basePath: String = ""): T = object : ApiClient(object : ApiConfig {
        override fun baseUrl() = url + basePath
        override fun userAgent() = "quaneza-test"
    }) {
        override fun clientBuilder(userAgent: String) = super.clientBuilder(userAgent).addNetworkInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().apply { if (token != null) header("Authorization", "Bearer $token") }.build())
        }
    }.create(type)

    /** Plain HTTP for the interfaces still in pending/: status and body; a non-String body is sent as the app's Gson JSON. */
    fun http(method: String, path: String, token: String?, body: Any? = null): Pair<Int, String> {
        val json = body?.let { (it as? String ?: gson.toJson(it)).toRequestBody("application/json".toMediaType()) }
        client(token).newCall(Request.Builder().url(url + path.removePrefix("/")).method(method, json).build()).execute().use {
            return it.code to it.body!!.string()
        }
    }

    fun json(text: String): JsonObject = JsonParser.parseString(text).asJsonObject

    fun list(text: String): List<JsonObject> = JsonParser.parseString(text).asJsonArray.map { it.asJsonObject }

    /** Password, then the code the server sent, as the app's sign-in flow runs; gives the access token. */
    fun signIn(email: String = Store.DEMO_EMAIL, password: String = Store.DEMO_PASSWORD): String {
        val token = json(http("POST", "/api/auth/otto/accounts/api-credentials", null,
            mapOf("email" to email, "password" to password, "app_type" to "android")).second)["api_credentials_token"].asString
        val code = server.lastMessageTo(email).takeLast(6)
        val request = Request.Builder().url("${url}api/auth/otto/accounts/api-credentials/$token")
            .header("X-ON-VERIFICATION-CODE", code).build()
        client(null).newCall(request).execute().use { return json(it.body!!.string())["access_token"].asString }
    }
}
