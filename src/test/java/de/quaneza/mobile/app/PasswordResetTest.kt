/*
 * Reaches the sign-in screen through the consent screen, then tries the forgot-password link first
 * with an address lacking an @ and then with two valid addresses. The invalid one sets the field
 * error and sends nothing. Each valid one must bring the server's reset mail and the feedback
 * dialog, which is dismissed before the next round.
 */
package de.quaneza.mobile.app

import backend.Store
import com.google.android.material.textfield.TextInputLayout
import de.quaneza.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** "forgot password" on the sign-in screen asks the server for a reset mail; an invalid address is refused. */
@RunWith(de.quaneza.mobile.host.AppHost::class)
class PasswordResetTest {
    @get:Rule
    val app = App()

    @Test
    fun resetMailRequestedForEachAddressAndInvalidAddressRefused() {
        app.launch().awaitView(R.id.approveButton).tap(R.id.approveButton).awaitView(R.id.loginEmail)
        val emailLayout = app.find<TextInputLayout>(R.id.loginEmailInputLayout)

        // The address has no @, so the field shows the email error and no feedback dialog appears.
        app.type(R.id.loginEmail, "demo.example.org").tap(R.id.loginForgotPassword)
        assertEquals(app.activity.getString(R.string.SignIn_Error_Email), emailLayout.error)
        assertFalse(app.shows(app.activity.getString(R.string.SignIn_ResetPasswordFeedback)))

        for (email in listOf(Store.DEMO_EMAIL, Store.AGENT_EMAIL)) {
            // The leading space is typed but the mail arrives for the bare address, so the input
            // is trimmed before it is sent.
            app.type(R.id.loginEmail, " $email").tap(R.id.loginForgotPassword)
                .awaitText(app.activity.getString(R.string.SignIn_ResetPasswordFeedback))
            assertTrue(app.server.lastMessageTo(email).startsWith("Reset your password: "))
            assertNull(emailLayout.error)
            // Dismissing the dialog matters: the next round's awaitText would otherwise find the
            // old dialog and pass at once.
            app.tap(app.activity.getString(R.string.App_OK))
            assertFalse(app.shows(app.activity.getString(R.string.SignIn_ResetPasswordFeedback)))
        }
    }
}
