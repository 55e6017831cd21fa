package de.quaneza.mobile.app

import android.os.Looper
import android.view.View
import android.widget.TextView
import de.quaneza.mobile.R
import de.quaneza.mobile.pin.PinCheckActivity
import de.quaneza.mobile.support.ConsentStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Issue 12, job 4: the app back in front after the PIN timeout asks for the PIN first (PinCheckActivity, the
 * timeout hint, no biometrics here); a wrong PIN is refused, the right one opens the app again.
 */
@RunWith(de.quaneza.mobile.host.AppHost::class)
class AppLockTest {
    @get:Rule
    val app = App()

    @Test
    fun pinCheckAfterTimeoutRefusesWrongPinAndOpensWithRightOne() {
        app.signIn()
        app.controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(ConsentStore.getInstance(app.activity).getPinLockTimeOut() + 1L))
        app.controller.restart().resume()
        app.settle()

        val lock = app.follow(PinCheckActivity::class.java)
        assertTrue(app.shows(app.activity.getString(R.string.PinUnlock_TimeoutHint)))
        app.tap(R.id.hintDismiss)
        assertNull(app.findOrNull<View>(R.id.hintDismiss))

        app.enter(R.id.pinInput, "2468")
        assertEquals(app.activity.getString(R.string.SignIn_PasscodeUnlockError, 2), app.find<TextView>(R.id.pinErrorMessage).text.toString())
        assertFalse(lock.get().isFinishing)

        app.enter(R.id.pinInput, App.PIN)
        assertTrue(lock.get().isFinishing)
        lock.pause().stop().destroy()
        app.settle()
        assertNull(shadowOf(app.activity).nextStartedActivity)
        app.find<View>(R.id.bottomNavigationView)
    }
}
