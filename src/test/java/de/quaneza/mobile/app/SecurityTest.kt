/*
 * Drives the profile settings to change the password and then the PIN, checking both the screens'
 * refusals and where each change lands. Password results are read from the backend store and the
 * PIN result from the app's local PIN store, so the success text alone proves nothing. The steps
 * share one test because each reuses field contents typed earlier.
 */
package de.quaneza.mobile.app

import android.view.View
import backend.Store
import de.quaneza.mobile.R
import de.quaneza.mobile.di.PreferenceStores
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Password change (checked by the server) and PIN change, from the profile settings. */
@RunWith(de.quaneza.mobile.host.AppHost::class)
class SecurityTest {
    /**
     * Gives the app under test and its backend, reached below as app.server.
     */
    @get:Rule
    val app = App()

    /**
     * Reads the button's enabled state instead of tapping it, so a refusal on the device is seen
     * without any request.
     */
    private fun submitEnabled() = app.find<View>(R.id.submitButton).isEnabled

    @Test
    fun passwordAndPinChange() {
        app.signIn().openProfileTab().tap(R.id.toolbarSettings).tap("Password").awaitView(R.id.currentPasswordInput)

        // a new password shorter than eight characters can't be sent
        app.type(R.id.currentPasswordInput, Store.DEMO_PASSWORD).type(R.id.newPasswordInput, "short1").type(R.id.repeatNewPasswordInput, "short1")
        // The current password is right and both new fields match, so only the length rule keeps
        // the button disabled.
        assertFalse(submitEnabled())
        // the server checks the old password
        app.type(R.id.currentPasswordInput, "not-mine-1").type(R.id.newPasswordInput, "Neu-Pass2024").type(R.id.repeatNewPasswordInput, "Neu-Pass2024")
        app.tap(R.id.submitButton).awaitText("Something went wrong. Please try again.")
        // The refused request left the stored password as it was.
        assertTrue(app.server.store.hasPassword(Store.DEMO_EMAIL, Store.DEMO_PASSWORD))
        // Only the current password is retyped; both new-password fields still hold the value
        // typed in the previous step.
        app.type(R.id.currentPasswordInput, Store.DEMO_PASSWORD).tap(R.id.submitButton).awaitText("Your changes have been saved.")
        assertTrue(app.server.store.hasPassword(Store.DEMO_EMAIL, "Neu-Pass2024"))

        // PIN: old one, then the new one twice
        app.tap("Passcode").awaitView(R.id.currentPinInput)
        // The repeat differs from the new PIN in its last two digits.
        app.type(R.id.currentPinInput, App.PIN).type(R.id.newPinInput, "2468").type(R.id.repeatNewPinInput, "2486").tap(R.id.submitButton)
        assertTrue(app.shows("The passcodes do not match."))
        // The new-PIN field keeps "2468"; now only the current PIN is wrong.
        app.type(R.id.currentPinInput, "9999").type(R.id.repeatNewPinInput, "2468").tap(R.id.submitButton)
        assertTrue(app.shows("Something went wrong. Please try again."))
        app.type(R.id.currentPinInput, App.PIN).tap(R.id.submitButton).awaitText("Your changes have been saved.")
        // Proves the new PIN reached the local store, not only the confirmation text.
        assertTrue(PreferenceStores.getPinStore().checkPin("2468"))
    }
}
