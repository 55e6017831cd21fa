/*
 * Runs AuthGateway against the backend that BackendRule starts, with no mocks. It checks sign-in
 * by emailed code, profile access with the tokens, revocation of the old access token on refresh,
 * and refusal of a wrong password or code. codeFor takes the code from the last message sent to
 * the address, so each test requests its own login before reading it.
 */
package de.quaneza.mobile.data.auth

import backend.Store
import de.quaneza.mobile.data.BackendRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SignInTest {
    companion object {
        /**
         * One backend for the whole class; its state is shared by both tests.
         */
        @ClassRule @JvmField val backend = BackendRule()
    }

    private val gateway = backend.api(AuthGateway::class.java)

    /**
     * The sign-in code is taken as the last six characters of the latest message to that address.
     */
    private fun codeFor(email: String) = backend.server.lastMessageTo(email).takeLast(6)

    @Test
    fun signInWithTheSentCodeGivesTokensThatOpenTheProfilesAndRefresh() {
        val login = gateway.requestApiCredentials(AuthGateway.LoginBody(Store.DEMO_EMAIL, Store.DEMO_PASSWORD)).blockingFirst()
        // The emailed code and the api_credentials_token from the login step together fetch the
        // token pair.
        val token = gateway.fetchApiCredentials(codeFor(Store.DEMO_EMAIL), login.api_credentials_token).blockingFirst()

        val (status, profiles) = backend.http("GET", "/api/user/customer/profiles", token.access_token)
        assertEquals(200, status)
        // The demo account's profile ids, in the order the backend lists them.
        assertEquals(listOf("p-anna", "p-ben"), backend.list(profiles).map { it["profile_id"].asString })

        // AuthManager's refresh: a new pair, and the old access token is revoked (the authenticator's code 10003)
        val refreshed = gateway.refreshApiCredentials(AuthGateway.RefreshTokenBody(token.refresh_token)).blockingFirst()
        // The pre-refresh access token is sent again to see whether it still works.
        val (oldStatus, oldBody) = backend.http("GET", "/api/user/customer/profiles", token.access_token)
        assertEquals(401 to 10003, oldStatus to backend.json(oldBody)["error"].asJsonObject["code"].asInt)
        // first is the status; the refreshed access token opens the profiles.
        assertEquals(200, backend.http("GET", "/api/user/customer/profiles", refreshed.access_token).first)
    }

    @Test
    fun wrongPasswordAndWrongCodeAreRefused() {
        val wrongPassword = assertThrows(HttpException::class.java) {
            gateway.requestApiCredentials(AuthGateway.LoginBody(Store.DEMO_EMAIL, "not-the-password")).blockingFirst()
        }
        assertEquals(401, wrongPassword.code())

        val login = gateway.requestApiCredentials(AuthGateway.LoginBody(Store.DEMO_EMAIL, Store.DEMO_PASSWORD)).blockingFirst()
        val code = codeFor(Store.DEMO_EMAIL)
        val wrongCode = assertThrows(HttpException::class.java) {
            // Picks a code that is sure to differ from the real one, so the try is always wrong.
            gateway.fetchApiCredentials(if (code == "000000") "111111" else "000000", login.api_credentials_token).blockingFirst()
        }
        // Both the wrong password and the wrong code are refused with 401.
        assertEquals(401, wrongCode.code())
        // the right code still signs in after a wrong try
        assertEquals(3, gateway.fetchApiCredentials(code, login.api_credentials_token).blockingFirst().access_token.split('.').size)
    }
}
