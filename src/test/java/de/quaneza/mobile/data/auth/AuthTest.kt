/*
 * Drives AuthInteractor end to end against a LocalServer: OTP sign-in, encrypted persistence,
 * logout ordering, the device-id fallback, and token refresh under a controllable clock.
 * interactor() builds a new interactor over the same "secure" preferences on each call, so a
 * second instance shows what survived in storage. Before each test, the Android main-thread
 * scheduler is replaced with a trampoline so that work scheduled there runs inline on the test
 * thread; the scheduler is reset after each test.
 */
package de.quaneza.mobile.data.auth

import android.app.Application
import android.content.Context
import de.quaneza.mobile.core.DefaultSchedulers
import de.quaneza.mobile.data.auth.AuthStore.LoginState
import de.quaneza.mobile.data.util.DeviceIdProvider
import de.quaneza.mobile.data.util.EncryptedPreferences
import de.quaneza.mobile.data.util.SharedPreferencesStore
import de.quaneza.mobile.di.UserAgentProvider
import de.quaneza.mobile.host.LocalServer
import de.quaneza.mobile.host.LocalServer.Companion.jwt
import de.quaneza.mobile.host.LocalServer.Companion.tokenJson
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import retrofit2.HttpException
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AuthTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = LocalServer()
    /**
     * Shared device id source, compared later with the userId of an interactor that has no token.
     */
    private val deviceIds = DeviceIdProvider(SharedPreferencesStore(context, "permanent_store"))

    @Before fun mainThreadRunsInline() = RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }

    @After fun tearDown() {
        server.close()
        RxAndroidPlugins.reset()
    }

    /** Built as ServiceLocator2.init builds it: the secure store, the device ids, the gateway for the endpoint. */
    private fun interactor(manager: ((AuthStore) -> AuthManager)? = null): AuthInteractor {
        // Each call makes a new AuthStore over the same preferences file, so every instance sees
        // the persisted state.
        val store = AuthStore(EncryptedPreferences(context, "secure"))
        // With no factory, the interactor's own default manager is used. With one, the lambda
        // receives the store, letting a test hold on to an AuthManager built with its own clock.
        val interactor = if (manager == null) AuthInteractor(DefaultSchedulers(), store, deviceIds)
            else AuthInteractor(DefaultSchedulers(), store, deviceIds, manager(store))
        interactor.initGateway(UserAgentProvider(context, server.url))
        return interactor
    }

    @Test fun signInKeepsTokensEncryptedUntilLogout() {
        val access = jwt("user-1", 0, 3600)
        // One route serves both steps. A POST starts the login and returns otp-1. A request ending
        // in /otp-1 with verification code 123456 returns the tokens. Anything else gets 401 with
        // code 40102.
        server.route("/api/auth/otto/accounts/api-credentials") { r ->
            when {
                r.method == "POST" -> 200 to """{"api_credentials_token":"otp-1"}"""
                r.path.endsWith("/otp-1") && r.headers["x-on-verification-code"] == "123456" -> 200 to tokenJson(access, "r-1")
                else -> 401 to """{"error":{"code":40102}}"""
            }
        }
        val auth = interactor()
        // Subscribed before login so the full state sequence is recorded, starting with the
        // current LOGGED_OUT.
        val states = auth.loginStateStream().test()

        auth.login("anna@example.org", "secret").blockingAwait()
        // requests[0] is the login POST, and its body must name the app type.
        assertTrue(server.requests[0].body.contains("\"app_type\":\"android\""))
        // A wrong code surfaces as an HttpException and leaves the access token empty.
        assertTrue(runCatching { auth.verifyOtp("000000").blockingAwait() }.exceptionOrNull() is HttpException)
        assertEquals("", auth.accessToken)
        auth.verifyOtp("123456").blockingAwait()
        // The login state only becomes LOGGED_IN here, after the tokens arrive.
        auth.markLoggedIn()

        assertFalse(auth.needsDeviceLogin())
        assertEquals("user-1", auth.userId)
        assertEquals(access, auth.accessToken)
        val stored = context.getSharedPreferences("secure", Context.MODE_PRIVATE).all.values
        // The raw preference values must not contain the access token as plain text.
        assertFalse(stored.any { it.toString().contains(access) })
        // A new interactor over the same store counts as logged in with the same user, as after an
        // app restart.
        val restarted = interactor()
        assertTrue(restarted.isLoggedIn)
        assertEquals("user-1", restarted.userId)

        // Subscribers that read the store on the logout already find it cleared.
        val storeLoggedOutOnEmission = mutableListOf<Boolean>()
        // skip(1) drops the replayed current state, so only the value emitted by logout is
        // recorded, along with what the store reports at that moment.
        auth.loginStateStream().skip(1).subscribe { storeLoggedOutOnEmission += auth.isLoggedOut }
        auth.logout()
        assertEquals(listOf(true), storeLoggedOutOnEmission)
        states.assertValues(LoginState.LOGGED_OUT, LoginState.LOGGED_IN, LoginState.LOGGED_OUT)
        assertTrue(interactor().isLoggedOut)
        // A fresh AuthStore finds no token, so logout removed it from storage.
        assertNull(AuthStore(EncryptedPreferences(context, "secure")).token)

        // Logged in without a token, the device id stands in for the user.
        val device = interactor()
        // Marked logged in with no token stored, which is the case that makes needsDeviceLogin
        // true.
        device.markLoggedIn()
        assertTrue(device.needsDeviceLogin())
        assertEquals(deviceIds.deviceId, device.userId)
        assertEquals("", device.profileId)
    }

    @Test fun expiredTokenIsRefreshedAndARefusedRefreshLogsOut() {
        // Read by the clock on every getCalendar call, so assigning now moves time for the
        // manager.
        var now = 0L
        val clock = object : CalendarProvider {
            override fun getCalendar(): Calendar = Calendar.getInstance().apply { timeInMillis = now }
        }
        val old = jwt("user-1", 0, 3600)
        val fresh = jwt("user-1", 3600, 7200)
        // Switches what the refresh route answers, so the same setup can cover success, server
        // error and refusal.
        var refreshStatus = 200
        server.route("/api/auth/otto/accounts/refreshed-api-credentials") {
            refreshStatus to (if (refreshStatus == 200) tokenJson(fresh, "r-2") else """{"error":{"code":10003}}""")
        }
        // Filled from inside the interactor factory lambda, so the test can call the manager
        // directly.
        lateinit var manager: AuthManager
        val auth = interactor { store -> AuthManager(store, calProvider = clock).also { manager = it } }
        manager.setToken(Token(old, "r-1"))
        auth.markLoggedIn()

        // One second before the old token counts as expired: it is returned with no request to the
        // server.
        now = 3_599_000
        assertEquals(old, auth.accessToken)
        now = 3_600_000
        assertTrue(manager.isExpired())
        // Reading accessToken after expiry refreshes on the spot and returns the new token.
        assertEquals(fresh, auth.accessToken)
        assertEquals(1, server.requests.size)
        // The refresh request sends the stored refresh token r-1.
        assertTrue(server.requests[0].body.contains("\"refresh_token\":\"r-1\""))
        assertFalse(manager.isExpired())

        // Clearing the tokens makes the manager report expired again, so the next read goes to the
        // refresh route.
        auth.clearTokens()
        assertTrue(manager.isExpired())
        val errors = auth.errorStream().test()
        refreshStatus = 503
        auth.accessToken
        // A 503 from the refresh emits one error, and the user stays logged in.
        errors.assertValueCount(1)
        assertTrue(auth.isLoggedIn)

        auth.clearTokens()
        refreshStatus = 401
        auth.accessToken
        // A 401 from the refresh instead logs the user out.
        assertTrue(auth.isLoggedOut)
    }
}
