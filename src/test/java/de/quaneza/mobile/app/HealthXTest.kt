package de.quaneza.mobile.app

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import de.quaneza.mobile.R
import de.quaneza.mobile.widget.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * HealthX from its entry on the profile (the code opens HealthXController in the profile's detail;
 * nothing starts HealthXActivity and no deep link leads there) for a customer who has not joined yet: the promotion
 * with its two consents, the sign-up sent to the server, confetti and the welcome, then the member info with the
 * server's surveys and rewards, the partners and a partner's page, and the how-to.
 */
@RunWith(de.quaneza.mobile.host.AppHost::class)
class HealthXTest {
    @get:Rule
    val app = App()

    private fun check(id: Int) = app.find<CheckBox>(id).apply { isPressed = true; performClick(); isPressed = false }

    @Test
    fun healthX() {
        app.server.store.setConsent("p-anna", "health_x_participation", false)
        app.signIn()
        app.find<BottomNavigationView>(R.id.bottomNavigationView).getItemViewAt(4).view.performClick()
        app.awaitText("Health X").tap("Health X").awaitView(R.id.cbTerms)
        assertTrue(app.shows("Fitness") && app.shows("Wearables"))
        check(R.id.cbTerms)
        assertFalse(app.find<View>(R.id.healthXSignup).isEnabled)
        check(R.id.cbPrivacy)
        val confetti = mutableListOf<View>()
        app.activity.findViewById<ViewGroup>(R.id.rootContainer).setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) { confetti += child }
            override fun onChildViewRemoved(parent: View, child: View) {}
        })
        app.tap(R.id.healthXSignup).awaitText("Welcome to Health X")
        assertEquals(true, app.server.store.consentOf("p-anna", "health_x_participation"))
        assertTrue(confetti.any { it.javaClass.simpleName == "ConfettiView" })

        app.tap(R.id.tvNext).awaitText("Your points in 2026")
        assertTrue(app.texts().containsAll(listOf("€8.00", "How do you sleep?", "+ €5.00", "Your daily steps", "+ €3.00", "Keep moving")))
        assertEquals(listOf("Fit Club", "move", "Yoga App", "relax"), app.rowTexts(R.id.partnersRecyclerView))
        app.tap("Yoga App").awaitText("Three months premium").tap("Sign up")
        val page = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.org/partners/yoga-app/signup", page.action to page.dataString)

        val howTo = ArrayList<View>().also { views -> app.windows().forEach { it.findViewsWithText(views, "How it works", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) } }
        howTo.last().performClick()
        app.awaitText("Join the programme.")
    }
}
