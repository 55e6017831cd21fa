package de.quaneza.mobile.app

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/**
 * The server's health prompts on the timeline; a dismissal undone within its two seconds, one
 * dismissed. The code keeps a dismissal on the device (HealthPromptInteractor.dismiss), so the server goes on serving
 * the prompt and the timeline, asked again, leaves it out.
 */
@RunWith(de.quaneza.mobile.host.AppHost::class)
class HealthPromptsTest {
    @get:Rule
    val app = App()

    @Test
    fun healthPrompts() {
        val todos = "You have 2 open to-do(s)."
        app.signIn().awaitText(todos).awaitText("3 check-up(s) are due.").settle(timeoutMs = 2000)

        val dismiss = app.find<View>(R.id.dismiss_button)
        val row = app.find<RecyclerView>(R.id.health_prompt_list).findContainingItemView(dismiss)!!
        // Robolectric runs a running animation (the undo countdown's) to its end at once unless its frames are paused.
        ShadowChoreographer.setPaused(true)
        dismiss.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertFalse(app.shows(todos))
        row.findViewById<View>(R.id.undo_container).performClick()
        ShadowChoreographer.setPaused(false)
        app.settle(timeoutMs = 3000)
        assertTrue(app.shows(todos))

        app.tap(R.id.dismiss_button).settle({ !app.shows(todos) })
        assertTrue(app.shows("3 check-up(s) are due."))

        app.swipeDown(R.id.swipeRefresh).settle(timeoutMs = 1500)
        assertTrue(app.shows("3 check-up(s) are due."))
        assertFalse(app.shows(todos))
    }
}
