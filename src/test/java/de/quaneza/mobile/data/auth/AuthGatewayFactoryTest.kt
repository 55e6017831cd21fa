/*
 * Checks the OkHttp client that AuthGatewayFactory builds against a LocalServer with scripted
 * routes. The test wires the secure store, AuthManager, AuthInteractor and UserAgentProvider in
 * one order and seeds an old token. It then drives three cases through one factory: a 401 with
 * code 10001 that is retried with a refreshed token, a 401 with another code that is passed
 * through, and a 403 that clears the stored profile id. After each call, server.requests is read
 * to count attempts and inspect headers.
 */
package de.quaneza.mobile.data.auth

import android.app.Application
import android.content.Context
import android.os.LocaleList
import de.quaneza.mobile.core.DefaultSchedulers
import de.quaneza.mobile.data.util.DeviceIdProvider
import de.quaneza.mobile.data.util.EncryptedPreferences
import de.quaneza.mobile.data.util.SharedPreferencesStore
import de.quaneza.mobile.di.UserAgentProvider
import de.quaneza.mobile.host.LocalServer
import de.quaneza.mobile.host.LocalServer.Companion.jwt
import de.quaneza.mobile.host.LocalServer.Companion.tokenJson
import okhttp3.Request
import okhttp3.ResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import retrofit2.Call
import retrofit2.http.GET

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AuthGatewayFactoryTest {
    /**
     * Retrofit interface that the factory turns into calls to the probe and forbidden routes.
     */
    interface Probe {
        @GET("/probe") fun probe(): Call<ResponseBody>
        @GET("/forbidden") fun forbidden(): Call<ResponseBody>
    }

    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = LocalServer()
    private val old = jwt("user-1", 0, 3600)
    /**
     * The same jwt call with "x" appended, so the probe route can tell the two Bearer values apart
     * by string comparison.
     */
    private val fresh = jwt("user-1", 0, 3600) + "x"

    /**
     * Closes the server after each test so routes and recorded requests do not carry over.
     */
    @After fun stop() = server.close()

    @Test fun answersOfTheBackendToTheTokenAndTheProfile() {
        // Only the fresh token passes; any other Authorization value, including the old one, gets
        // 401 with code 10001.
        server.route("/probe") { r -> if (r.headers["authorization"] == "Bearer $fresh") 200 to "{}" else 401 to """{"error":{"code":10001}}""" }
        server.route("/denied") { 401 to """{"error":{"code":40101}}""" }
        server.route("/forbidden") { 403 to "{}" }
        // The refresh route hands back the fresh access token paired with refresh token r-2.
        server.route("/api/auth/otto/accounts/refreshed-api-credentials") { 200 to tokenJson(fresh, "r-2") }
        // Joined as ServiceLocator2.setEndpoint joins them.
        val secure = EncryptedPreferences(context, "secure")
        val store = AuthStore(secure)
        val manager = AuthManager(store)
        val auth = AuthInteractor(DefaultSchedulers(), store, DeviceIdProvider(SharedPreferencesStore(context, "permanent_store")), manager)
        val config = UserAgentProvider(context, server.url)
        auth.initGateway(config)
        // Seeds the old token with refresh token r-1, so the first probe goes out carrying the old
        // Bearer.
        manager.setToken(Token(old, "r-1"))
        val profileIds = ProfileIdStore(secure)
        val factory = AuthGatewayFactory(config, auth, profileIds)
        val probe = factory.create(Probe::class.java)

        // An expired-token answer is retried once, with the refreshed token.
        assertEquals(200, probe.probe().execute().code())
        val probes = server.requests.filter { it.path == "/probe" }
        // Exactly two probe requests: the first with the old token and one retry with the fresh
        // one, so the retry does not repeat.
        assertEquals(listOf("Bearer $old", "Bearer $fresh"), probes.map { it.headers["authorization"] })
        // The headers are checked on the first attempt, the one sent before any refresh.
        assertEquals(config.userAgent(), probes[0].headers["user-agent"])
        assertEquals(LocaleList.getDefault().toLanguageTags(), probes[0].headers["accept-language"])
        assertEquals("android", probes[0].headers["x-on-app-type"])

        // Any other 401 is handed to the caller as it is.
        val denied = Request.Builder().url(server.url + "denied").build()
        // Calls buildClient directly with a plain OkHttp request, bypassing Retrofit; use closes
        // the response body.
        assertEquals(401, factory.buildClient().newCall(denied).execute().use { it.code })
        // One request shows that a 401 with code 40101 gets no refresh and no retry.
        assertEquals(1, server.requests.count { it.path == "/denied" })

        // A 403 drops the stored profile id.
        profileIds.setProfileId("p-1")
        assertEquals(403, probe.forbidden().execute().code())
        // A new ProfileIdStore over the same preferences reads the cleared value from storage
        // rather than from the factory's instance.
        assertEquals("", ProfileIdStore(secure).profileId)
    }
}
