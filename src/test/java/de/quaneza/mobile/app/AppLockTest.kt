package de.quaneza.mobile.app

import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import de.quaneza.mobile.R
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import java.time.Duration

/**
 * The app back in front after the PIN timeout asks for the PIN first (PinCheckActivity, the
 * timeout hint, no biometrics here); a wrong PIN is refused, the right one opens the app again; the third wrong PIN
 * in a row drops the PIN and signs out.
 */
@RunWith(de.quaneza.mobile.host.AppHost::class)
class AppLockTest {
    @get:Rule
    val app = App()

    /** The app goes to the background for longer than the PIN timeout and comes back: the PIN check it starts. */
    private fun backAfterTimeout(): ActivityController<PinCheckActivity> {
        app.controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(ConsentStore.getInstance(app.activity).getPinLockTimeOut() + 1L))
        app.controller.restart().resume()
        app.settle()
        return app.follow(PinCheckActivity::class.java)
    }

    @Test
    fun pinCheckAfterTimeoutRefusesWrongPinAndOpensWithRightOne() {
        // A device without biometrics.
        Shadow.extract<ShadowBiometricManager>(RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java))
            .setCanAuthenticate(false)
        app.signIn()
        val lock = backAfterTimeout()
        assertTrue(app.shows(app.activity.getString(R.string.PinUnlock_TimeoutHint)))
        app.tap(R.id.hintDismiss)
        assertNull(app.findOrNull<View>(R.id.hintDismiss))
        assertFalse(lock.get().findViewById<View>(R.id.biometricContainer).hasOnClickListeners())

        app.enter(R.id.pinInput, "2468")
        assertEquals(app.activity.getString(R.string.SignIn_PasscodeUnlockError, 2), app.find<TextView>(R.id.pinErrorMessage).text.toString())
        assertFalse(lock.get().isFinishing)

        app.enter(R.id.pinInput, App.PIN)
        assertTrue(lock.get().isFinishing)
        lock.pause().stop().destroy()
        app.settle()
        assertNull(shadowOf(app.activity).nextStartedActivity)
        app.find<View>(R.id.bottomNavigationView)

        // Three wrong PINs in a row: the PIN is dropped and the customer signed out, back to the sign-in screen.
        val second = backAfterTimeout()
        app.tap(R.id.hintDismiss)
        repeat(3) { app.enter(R.id.pinInput, "2468") }
        assertTrue(second.get().isFinishing)
        app.awaitView(R.id.loginEmail)
        assertFalse(PreferenceStores.getPinStore().hasPin())
        assertTrue(ServiceLocator2.getAuthManager().isLoggedOut)
    }
}
