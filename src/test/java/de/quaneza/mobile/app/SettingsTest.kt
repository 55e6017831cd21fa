package de.quaneza.mobile.app

import android.view.WindowManager
import android.webkit.WebView
import android.widget.CompoundButton
import backend.Lookups
import backend.Store
import de.quaneza.mobile.R
import de.quaneza.mobile.notifications.NotificationSubscriptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The settings list and the screens its rows open. */
@RunWith(de.quaneza.mobile.host.AppHost::class)
class SettingsTest {
    @get:Rule
    val app = App()

    private fun anna() = app.server.store.profilesJson(Store.DEMO_EMAIL)[0]

    private fun secure() = app.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

    @Test
    fun settings() {
        app.signIn().openProfileTab().tap(R.id.toolbarSettings)

        // consents, given and withdrawn at the server
        app.tap("Consents").awaitText("Payment data extraction")
        app.tap("Payment data extraction").tap("Agree").settle({ !app.shows("Not set") })
        assertTrue(anna().contains("{\"type\":\"payment_data_extraction\",\"consented\":true}"))
        app.tap("Health X").tap("Disagree").tap("OK").awaitText("Not agreed")
        assertTrue(anna().contains("{\"type\":\"health_x_participation\",\"consented\":false}"))

        // notifications: off keeps the setting; on registers the device's push token with the server
        app.tap("Notifications")
        val notifications = app.find<CompoundButton>(R.id.notificationsSwitch)
        assertTrue(notifications.isChecked)
        notifications.performClick()
        app.settle()
        assertFalse(NotificationSubscriptions.isNotificationsEnabled())
        app.firebaseHasToken("push-token-2")
        notifications.performClick()
        app.settle({ Lookups.pushTokens(app.server.store, Store.DEMO_EMAIL) == listOf("push-token-2") })
        assertTrue(notifications.isChecked && NotificationSubscriptions.isNotificationsEnabled())

        // screenshots: the switch sets and clears the window's secure flag
        app.tap("Screenshots")
        val switch = app.find<CompoundButton>(R.id.screenshotsSwitch)
        assertEquals(!switch.isChecked, secure())
        switch.performClick()
        app.settle()
        assertEquals(!switch.isChecked, secure())
        switch.performClick()
        app.settle()
        assertEquals(!switch.isChecked, secure())

        // the app's version closes the list; licences and the web pages
        app.scrollListTo(R.id.profileSettingsRecyclerView, "1.44.4").tap("Licenses").awaitText("Conductor")
        app.tap("Privacy policy")
        assertEquals("https://example.org/privacy", shadowOf(app.find<WebView>(R.id.webview)).lastLoadedUrl)
        app.tap("Imprint")
        assertEquals("https://example.org/imprint", shadowOf(app.find<WebView>(R.id.webview)).lastLoadedUrl)

        // feedback: the row's app link opens the feedback screen, whose text reaches the server
        app.scrollListTo(R.id.profileSettingsRecyclerView, "App feedback").tap("App feedback").startRequestedActivity()
        app.awaitText("What do you think of the app?").type(R.id.commentEditText, "Please add dark mode.")
        app.tap(R.id.fabSubmitButton).awaitText("Thank you for your feedback!")
        assertTrue(app.server.store.feedbackJson().single().contains("Please add dark mode."))

        // language: the activity starts again in German, and the server's texts come in German (the app has no German
        // resources of its own)
        app.scrollListTo(R.id.profileSettingsRecyclerView, "Language").tap("Language").tap("Deutsch")
        app.settle(timeoutMs = 2000, until = null)
        assertEquals("de", app.activity.resources.configuration.locales[0].language)
        app.back().back().tap("Tariff details").awaitText("Ambulant")
        assertTrue(app.shows("Zahn"))
    }
}
