/*
 * Signs in, switches from the parent's profile to the child's through the profile selector and
 * checks that the profile tab and the timeline then show the child's data and not the parent's.
 */
package de.quaneza.mobile.app

import android.view.View
import de.quaneza.mobile.R
import de.quaneza.mobile.widget.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The profile selector switches the active profile, and the tabs follow it. */
@RunWith(de.quaneza.mobile.host.AppHost::class)
class FamilyTest {
    @get:Rule
    val app = App()

    /**
     * Taps the bottom bar slot at [index] and settles; apply returns the App so awaits can follow.
     */
    private fun tab(index: Int) = app.apply { find<BottomNavigationView>(R.id.bottomNavigationView).getItemViewAt(index).view.performClick(); settle() }

    @Test
    fun switchesToBen() {
        app.signIn().awaitText("You have 2 open to-do(s).")
        app.openProfileTab().tap("Switch profile").awaitText("Ben Beispiel")
        // The confirm button stays disabled until a profile is picked.
        assertFalse(app.find<View>(R.id.profileSelectorConfirm).isEnabled)
        app.tap("Ben Beispiel").tap("Continue").awaitText("Q-100200301")
        assertTrue(app.shows("Ben"))
        assertFalse(app.shows("Add a child") || app.shows("Health X"))
        tab(0).awaitText("1 check-up(s) are due.")
        assertFalse(app.shows("open to-do(s)"))
    }
}
