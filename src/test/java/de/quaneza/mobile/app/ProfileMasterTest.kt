/*
 * Signs in, opens the profile tab and checks that the profile data the server holds is on screen.
 * It then opens each row's screen with opens() and returns, visits the toolbar screens and the
 * add-child form, switches profile and signs out last. opens() waits for the last given text,
 * asserts every given text and goes back until that text is gone, so each tap lands on the profile
 * tab again.
 */
package de.quaneza.mobile.app

import backend.Store
import de.quaneza.mobile.R
import de.quaneza.mobile.di.ServiceLocator2
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The profile tab shows the active profile from the server, and each row opens its own screen. */
@RunWith(de.quaneza.mobile.host.AppHost::class)
class ProfileMasterTest {
    @get:Rule
    val app = App()

    /**
     * Waits only for the last text, so the other texts must already be shown together with it.
     */
    private fun opens(row: String, vararg shown: String) {
        app.tap(row).awaitText(shown.last())
        shown.forEach { assertTrue("$row opens ${it}; shown: ${app.texts()}", app.shows(it)) }
        app.back().settle({ !app.shows(shown.last()) })
    }

    @Test
    fun eachRowOpensItsScreen() {
        app.signIn().openProfileTab()
        // Anna's tariff card, policy number and deductible, as the server holds them
        assertTrue(app.server.store.profilesJson(Store.DEMO_EMAIL)[0].contains("\"policy_number\":\"Q-100200300\""))
        for (text in listOf("Anna", "Comfort", "Q-100200300", "/€500.00", "Switch profile", "Sign out")) assertTrue(text, app.shows(text))

        opens("Tariff details", "Outpatient", "Dental")
        opens("Health check-ups", "General check-up", "Skin cancer screening")
        opens("Health X", "Your points in 2026", "Surveys 2026")
        opens("Personal information", "Musterstraße 12", "DE89370400440532013000")
        opens("FAQ", "How do I submit an invoice?", "When is my invoice refunded?")
        opens("Comfort", "Monthly premium", "Ben Beispiel")
        app.tap(R.id.toolbarReferral).awaitText("https://example.org/refer?code=ANNA24")
        app.back().tap(R.id.toolbarSettings).awaitText("Passcode")
        app.back().tap("Add a child").awaitText("Birth certificate")
        // Going back with a name typed asks a question; after "Yes" the form must disappear before
        // the next tap.
        app.type(R.id.addChildName, "Mia").back().tap("Yes").settle({ !app.shows("Birth certificate") })

        app.tap("Switch profile").awaitText("Ben Beispiel")
        app.tap("Anna Beispiel").tap("Continue")
        app.tap("Sign out").awaitText("Forgot password?")
        // Also checks that the sign-out reached the auth manager, beyond the login screen showing.
        assertTrue(ServiceLocator2.getAuthManager().isLoggedOut)
    }
}
