package de.quaneza.mobile.app

import android.content.Intent
import android.view.View
import android.widget.TextView
import backend.BackendServer
import backend.Store
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.material.textfield.TextInputLayout
import de.quaneza.mobile.R
import de.quaneza.mobile.di.PreferenceStores
import de.quaneza.mobile.host.TestBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * Sign-in with the demo account, the code from the server filled in from its SMS, PIN set and
 * repeated, main screen; an empty e-mail, a wrong password and a differing PIN repeat are refused on the way. The
 * wrong password shows the app's own sign-in error (StartController reads no message from the server's answer).
 * The access token runs out and the app renews it and goes on; with the server down for maintenance, the
 * renewal's 503 shows the maintenance sheet.
 */
@RunWith(de.quaneza.mobile.host.AppHost::class)
class SignInScreensTest {
    init {
        System.setProperty("backend.tokenLifetime", "3")
    }

    @get:Rule
    val app = App()

    @After
    fun clear() {
        System.clearProperty("backend.tokenLifetime")
        System.clearProperty("backend.maintenance")
    }

    private fun string(id: Int) = app.activity.getString(id)

    @Test
    fun signInWithCodeFromSmsAndPinToMainScreen() {
        app.launch().awaitView(R.id.approveButton).tap(R.id.approveButton).awaitView(R.id.loginEmail)
        val emailLayout = app.find<TextInputLayout>(R.id.loginEmailInputLayout)
        val passwordLayout = app.find<TextInputLayout>(R.id.loginPasswordInputLayout)

        app.type(R.id.loginPassword, Store.DEMO_PASSWORD).tap(R.id.loginButton)
        assertEquals(string(R.string.SignIn_Error_Email), emailLayout.error)

        app.type(R.id.loginEmail, Store.DEMO_EMAIL).type(R.id.loginPassword, "wrong-password").tap(R.id.loginButton)
            .settle({ passwordLayout.error != null })
        assertEquals(string(R.string.SignIn_Error), passwordLayout.error)
        assertNull(app.server.lastMessageTo(Store.DEMO_EMAIL))

        app.type(R.id.loginPassword, Store.DEMO_PASSWORD).tap(R.id.loginButton)
            .settle({ app.server.lastMessageTo(Store.DEMO_EMAIL) != null && app.findOrNull<View>(R.id.resendCodeButton) != null })
        val firstCode = app.server.lastMessageTo(Store.DEMO_EMAIL)
        app.tap("Send the code again").settle({ app.server.lastMessageTo(Store.DEMO_EMAIL) != firstCode })
        shadowOf(app.activity.application).grantPermissions("com.google.android.gms.auth.api.phone.permission.SEND")
        app.activity.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
            .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
            .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, app.server.lastMessageTo(Store.DEMO_EMAIL)))
        app.settle({ app.findOrNull<TextView>(R.id.title)?.text == string(R.string.SignIn_PasscodeSetTitle) })
        assertEquals(1, app.server.store.sessionCount(Store.DEMO_EMAIL))

        app.enter(R.id.codeInput, App.PIN).settle({ app.find<TextView>(R.id.title).text == string(R.string.SignIn_PasscodeRepeatTitle) })
        app.enter(R.id.codeInput, "2468")
        assertEquals(string(R.string.SignIn_PasscodeRepeatError), app.find<TextView>(R.id.errorMessage).text.toString())
        assertEquals(string(R.string.SignIn_PasscodeRepeatTitle), app.find<TextView>(R.id.title).text)

        app.enter(R.id.codeInput, App.PIN).awaitView(R.id.bottomNavigationView)
        assertTrue(PreferenceStores.getPinStore().checkPin(App.PIN))

        // The access token runs out (3 s): the app renews it and goes on.
        app.awaitText("Visit at Dr. Weber")
        Thread.sleep(3_500)
        app.server.store.addTimelineEvent("p-anna", "doctor_visit", "Vaccination at Dr. Roth", "Tetanus booster", 1)
        app.swipeDown(R.id.swipeRefresh).awaitText("Vaccination at Dr. Roth")
        assertFalse(app.shows(string(R.string.Maintenance_Title)))

        // The server, started again down for maintenance, answers 503, the token's renewal too: the sheet shows.
        app.server.stop()
        System.setProperty("backend.maintenance", "true")
        app.server = BackendServer(TestBackend.port).start()
        Thread.sleep(3_500)
        app.swipeDown(R.id.swipeRefresh).awaitText(string(R.string.Maintenance_Title))
    }
}
