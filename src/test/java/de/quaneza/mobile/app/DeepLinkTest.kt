/*
 * Checks that each kind of link lands on its screen. Tab links go to the running main screen's
 * controller as new intents, and the bottom navigation's selected index is checked. Each other
 * link builds a fresh DeeplinkActivity, and a text is searched for in that activity's own view
 * tree. The appointment shortcut builds AppointmentActivity. The first link of each group and the
 * appointment go through afterPin, which stops the screen, lets the lock timeout pass and answers
 * the PIN check before handing the screen back. The shortcuts are read once after sign-in and
 * their intents are reused later, so their ids are checked first.
 */
package de.quaneza.mobile.app

import android.app.Activity
import android.content.Intent
import android.content.pm.ShortcutManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import backend.Lookups
import backend.Store
import de.quaneza.mobile.R
import de.quaneza.mobile.appointment.AppointmentActivity
import de.quaneza.mobile.main.DeeplinkActivity
import de.quaneza.mobile.main.MainActivity
import de.quaneza.mobile.main.documents.upload.ScanActivity
import de.quaneza.mobile.pin.PinCheckActivity
import de.quaneza.mobile.support.ConsentStore
import de.quaneza.mobile.widget.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * Links of each kind open their screen (the main screen's tabs in MainActivity, to-do, feedback,
 * referral and benefits in DeeplinkActivity, appointments in AppointmentActivity), after the PIN where the app was
 * locked; the app shortcuts published after sign-in open theirs.
 */
@RunWith(de.quaneza.mobile.host.AppHost::class)
class DeepLinkTest {
    @get:Rule
    val app = App()

    /**
     * The component is set to target, so the link goes straight to that activity; the path is
     * appended as given, query included.
     */
    private fun view(path: String, target: Class<out Activity> = MainActivity::class.java) =
        Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example.org/$path"), app.activity, target)

    @Test
    fun linksOpenTheirScreensAfterThePin() {
        app.signIn()
        val store = app.server.store
        // These shortcuts must already be published right after sign-in, since the three intents
        // below come from this list.
        val shortcuts = app.activity.getSystemService(ShortcutManager::class.java).dynamicShortcuts
        assertEquals(listOf("create_chat_shortcut", "upload_doc_shortcut", "open_appointment_shortcut"), shortcuts.map { it.id })

        // The value returned here becomes the chat link's last path segment.
        val conversation = Lookups.agentWrites(store, Store.DEMO_EMAIL, "Hello Anna, your card is on its way.")
        // Each triple holds a link path, the bottom navigation index it must select and a text
        // that shows once that screen has loaded.
        val tabLinks = listOf(
            Triple("chat/p-anna/$conversation", 1, "Hello Anna, your card is on its way."),
            Triple("document/p-anna/${Lookups.documentId(store, "Invoice Dr. Weber")}", 3, "Invoice Dr. Weber"), // list and detail
            Triple("profile", 4, "Q-100200300"),
            Triple("settings", 4, "Notifications"),
            Triple("timeline", 0, "Visit at Dr. Weber"))
        // Only the first link goes through the PIN: afterPin stops the main screen, and restart
        // and resume bring it back; the later links arrive while it is resumed.
        tabLinks.forEachIndexed { i, (path, tab, text) ->
            if (i == 0) afterPin { app.controller.newIntent(view(path)).restart().resume() }
            else app.controller.newIntent(view(path))
            // The documents link (tab 3) waits for its text twice, once in the list and once in
            // the detail; every other tab needs it once.
            app.settle({ app.texts().count { it == text } >= if (tab == 3) 2 else 1 })
            // The path is the assertion message, so a failure names the link that selected the
            // wrong tab.
            assertEquals(path, tab, app.find<BottomNavigationView>(R.id.bottomNavigationView).selectedIndex)
        }
        app.controller.newIntent(shortcuts.single { it.id == "create_chat_shortcut" }.intent)
        app.awaitText("New conversation")
        app.controller.newIntent(shortcuts.single { it.id == "upload_doc_shortcut" }.intent)
        // The upload shortcut is checked by the next activity the main screen starts, which must
        // be ScanActivity.
        app.settle({ shadowOf(app.activity).nextStartedActivity?.component?.className == ScanActivity::class.java.name })
        app.controller.newIntent(view("somewhere/else"))
        assertEquals("https://app.example.org/somewhere/else", shadowOf(app.activity).nextStartedActivity.dataString) // to the browser
        // After this the main screen is stopped, so afterPin on the next group's first link only
        // has to let the timeout pass.
        app.controller.pause().stop()

        // Each pair holds a path and a text that must show in the deep link screen; the feedback
        // link carries its type and rating as query parameters.
        val otherLinks = listOf(
            "todo/p-anna/${Lookups.todoId(store, "Visa expires")}" to "Please send us your renewed visa.",
            "feedback?type=proposal&rating=4" to "What do you think of the app?",
            "referral" to "https://example.org/refer?code=ANNA24",
            "benefits" to "Tariff details")
        otherLinks.forEachIndexed { i, (path, text) ->
            val open = { Robolectric.buildActivity(DeeplinkActivity::class.java, view(path, DeeplinkActivity::class.java)).setup() }
            val screen = if (i == 0) afterPin(open) else open()
            // Only this screen's own window is searched, so the text must come from the deep link
            // screen itself.
            app.settle({ text in textsOf(screen.get()) })
            // Each screen is torn down before the next link builds a new one.
            screen.pause().stop().destroy()
        }
        val appointment = shortcuts.single { it.id == "open_appointment_shortcut" }.intent!!
        afterPin { Robolectric.buildActivity(AppointmentActivity::class.java, appointment).setup() }
        app.awaitText("Who is the appointment for?").awaitText("Ben Beispiel") // the profiles from the server, in a sheet
    }

    /** Opens a screen after the PIN timeout: the PIN check comes first, and the right PIN shows the screen. */
    private fun <T : Activity> afterPin(open: () -> ActivityController<T>): ActivityController<T> {
        // The screen is stopped only while it is at least STARTED, as for the first tab link;
        // after the tab loop it is already stopped.
        if (app.controller.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) app.controller.pause().stop()
        // The main looper's clock moves one second past the timeout from ConsentStore, so a
        // timeout of 30 moves it 31 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(ConsentStore.getInstance(app.activity).getPinLockTimeOut() + 1L))
        val screen = open()
        app.settle()
        val started = shadowOf(screen.get()).nextStartedActivity
        // Instead of its content, the opened screen must first have started PinCheckActivity.
        assertEquals(PinCheckActivity::class.java.name, started?.component?.className)
        // The recorded intent is built into a real PinCheckActivity so the PIN can be typed into
        // its input.
        val lock = Robolectric.buildActivity(PinCheckActivity::class.java, started).setup()
        app.enter(R.id.pinInput, App.PIN)
        // The right PIN finishes the lock screen; its controller is then torn down.
        assertTrue(lock.get().isFinishing)
        lock.pause().stop().destroy()
        // Lets the opened screen go on once the lock is gone, before the caller looks at its
        // texts.
        app.settle()
        return screen
    }

    private fun textsOf(activity: Activity): List<String> {
        // Walks the tree parent before children, keeping the text of each TextView that is shown;
        // isShown also needs every ancestor to be visible.
        fun collect(v: View): List<String> = (if (v is TextView && v.isShown) listOf(v.text.toString()) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { collect(v.getChildAt(it)) } else emptyList())
        return collect(activity.window.decorView)
    }
}
