package de.quaneza.mobile.app

import android.view.View
import de.quaneza.mobile.R
import de.quaneza.mobile.widget.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The main screen after sign-in. The bottom bar switches timeline, chat, documents and profile, each
 * showing what the server holds; its dots follow the server's unread counts; the middle slot opens the action sheet.
 */
@RunWith(de.quaneza.mobile.host.AppHost::class)
class MainScreenTest {
    @get:Rule
    val app = App()

    @Test
    fun tabsShowTheServersContentWithItsUnreadBadges() {
        app.signIn().awaitText("Visit at Dr. Weber")
        // the server holds an unread timeline event and two open to-dos, no unread chat message, one unread document
        app.settle({ badges() == listOf(true, false, true) })

        tab(1).awaitText("No conversations yet")
        tab(3).awaitText("Your insurance certificate").awaitText("Invoice Dr. Weber")
        tab(4).awaitText("Q-100200300")
        tab(0).awaitText("Visit at Dr. Weber")

        tab(2).awaitText("Upload a document").awaitText("Start a chat")
        assertEquals(0, bar().selectedIndex)
    }

    private fun bar() = app.find<BottomNavigationView>(R.id.bottomNavigationView)

    private fun tab(index: Int) = app.apply { bar().getItemViewAt(index).view.performClick(); settle() }

    private fun badges() = listOf(0, 1, 3).map { bar().getItemViewAt(it).view.findViewById<View>(R.id.indicator).visibility == View.VISIBLE }
}
