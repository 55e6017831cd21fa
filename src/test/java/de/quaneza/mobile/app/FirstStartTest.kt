/*
 * Launches with no prior state, rejects tracking on the consent screen and checks that sign-in
 * follows, the consent is stored as shown and tracking stays off. A restart then shows sign-in
 * without the consent screen.
 */
package de.quaneza.mobile.app

import android.view.View
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.support.ConsentStore
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The first start asks for tracking consent, then signs in; a second start goes straight to sign-in. */
@RunWith(de.quaneza.mobile.host.AppHost::class)
class FirstStartTest {
    @get:Rule
    val app = App()

    @Test
    fun consentThenSignInAndSecondStartStraightToSignIn() {
        app.launch().awaitView(R.id.approveButton)
        assertTrue(app.shows(app.activity.getString(R.string.Tracking_Title)))
        // Rejecting, not approving, is what the analytics check below relies on.
        app.tap(R.id.rejectButton).awaitView(R.id.loginEmail)
        assertNull(app.findOrNull<View>(R.id.approveButton))
        assertTrue(ConsentStore.getInstance(app.activity).isTrackingConsentShown())
        assertFalse(AnalyticsTracker.getInstance(app.activity).isTrackingEnabled())
        assertFalse(app.shows(app.activity.getString(R.string.App_ForceUpdateMessage)))

        // The stored "consent shown" flag survives the restart, so the consent screen is skipped.
        app.restart().awaitView(R.id.loginEmail)
        assertNull(app.findOrNull<View>(R.id.approveButton))
    }
}
