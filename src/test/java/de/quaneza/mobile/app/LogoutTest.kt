package de.quaneza.mobile.app

import android.content.pm.ShortcutManager
import android.view.View
import de.quaneza.mobile.R
import de.quaneza.mobile.data.auth.AuthStore
import de.quaneza.mobile.di.PreferenceStores
import de.quaneza.mobile.di.ServiceLocator2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The app's ways out of an account. The profile tab's "Sign out" row signs out: back to the sign-in
 * screen with the tokens, the PIN and the app shortcuts gone. "Try the app" shows the main screen with
 * the login banner, whose button signs out to the sign-in screen.
 */
@RunWith(de.quaneza.mobile.host.AppHost::class)
class LogoutTest {
    @get:Rule
    val app = App()

    @Test
    fun logoutReturnsToSignInAndClearsTokensAndShortcuts() {
        val auth = ServiceLocator2.getAuthManager()
        app.signIn().openProfileTab()
        assertFalse(app.activity.getSystemService(ShortcutManager::class.java).dynamicShortcuts.isEmpty())
        app.tap("Sign out").awaitView(R.id.loginEmail)
        assertEquals(AuthStore.LoginState.LOGGED_OUT, auth.loginState)
        assertTrue(auth.accessToken.isNullOrEmpty())
        assertFalse(PreferenceStores.getPinStore().hasPin())
        assertTrue(app.activity.getSystemService(ShortcutManager::class.java).dynamicShortcuts.isEmpty())

        app.tap(R.id.freemiumButton).tap("Continue")
        app.awaitView(R.id.bottomNavigationView).awaitView(R.id.bannerLogin)
        app.tap(R.id.bannerLogin).awaitView(R.id.loginEmail)
        assertEquals(AuthStore.LoginState.LOGGED_OUT, auth.loginState)
        assertNull(app.findOrNull<View>(R.id.bottomNavigationView))
    }
}
