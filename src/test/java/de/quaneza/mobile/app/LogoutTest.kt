package de.quaneza.mobile.app

import android.content.pm.ShortcutManager
import android.os.Looper
import android.view.View
import de.quaneza.mobile.R
import de.quaneza.mobile.data.auth.AuthStore
import de.quaneza.mobile.di.PreferenceStores
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.pin.PinCheckActivity
import de.quaneza.mobile.support.ConsentStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Issue 12, job 5: the app's ways out of an account. A signed-in user is signed out by the third wrong PIN (the
 * profile tab's "Sign out" row calls no logout in the code): back to the sign-in screen with tokens and PIN gone.
 * The app shortcuts go with the account. "Try the app" shows the main screen with the login banner, whose button signs out to the sign-in screen.
 */
@RunWith(de.quaneza.mobile.host.AppHost::class)
class LogoutTest {
    @get:Rule
    val app = App()

    @Test
    fun logoutReturnsToSignInAndClearsTokensAndPin() {
        app.signIn()
        val auth = ServiceLocator2.getAuthManager()
        app.controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(ConsentStore.getInstance(app.activity).getPinLockTimeOut() + 1L))
        app.controller.restart().resume()
        app.settle()
        val lock = Robolectric.buildActivity(PinCheckActivity::class.java, shadowOf(app.activity).nextStartedActivity).setup()
        app.settle()
        repeat(3) { app.enter(R.id.pinInput, "2468") }
        lock.pause().stop().destroy()
        app.awaitView(R.id.loginEmail)
        assertEquals(AuthStore.LoginState.LOGGED_OUT, auth.loginState)
        assertTrue(auth.accessToken.isNullOrEmpty())
        assertFalse(PreferenceStores.getPinStore().isEmpty()) // isEmpty() tells whether a PIN is stored
        assertTrue(app.activity.getSystemService(ShortcutManager::class.java).dynamicShortcuts.isEmpty())

        app.tap(R.id.freemiumButton).tap("Continue")
        app.awaitView(R.id.bottomNavigationView).awaitView(R.id.bannerLogin)
        app.tap(R.id.bannerLogin).awaitView(R.id.loginEmail)
        assertEquals(AuthStore.LoginState.LOGGED_OUT, auth.loginState)
        assertNull(app.findOrNull<View>(R.id.bottomNavigationView))
    }
}
