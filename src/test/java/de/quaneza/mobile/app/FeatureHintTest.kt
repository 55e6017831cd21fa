/*
 * Checks that each profile-tab feature hint shows exactly once and that the seasonal snow falls at
 * most once, over two restarts. watchSnow hooks the root container of the current activity, so it
 * is installed again after each restart. snowfalls is never cleared, which lets the final count
 * cover all three starts. hints walks every window's view tree for shown prompts, and tapHint
 * dispatches a raw down/up pair at a target's centre or at a point near the window's corner.
 */
package de.quaneza.mobile.app

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import de.quaneza.mobile.R
import de.quaneza.mobile.di.PreferenceStores
import de.quaneza.mobile.widget.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt
import java.util.Calendar

/**
 * The profile tab's feature hints (the main action's, then the settings') show once each and stay
 * dismissed over restarts; the seasonal snow falls once on the timeline, in its season only (December 1st to
 * January 6th).
 */
@RunWith(de.quaneza.mobile.host.AppHost::class)
class FeatureHintTest {
    @get:Rule
    val app = App()

    private val snowfalls = mutableListOf<View>()

    /**
     * Depth-first list of a view and all its descendants, the view itself first.
     */
    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    private fun hints() = app.windows().flatMap { all(it) }.filterIsInstance<MaterialTapTargetPrompt.PromptView>().filter { it.isShown }

    /** The texts of the feature hints on the profile tab, once it shows. */
    private fun profileTabHints(): List<String> {
        // Slot 4 is the profile tab; the two settles give the hint prompt time to appear after the
        // rows show.
        app.find<BottomNavigationView>(R.id.bottomNavigationView).getItemViewAt(4).view.performClick()
        app.awaitText("Personal information").settle().settle()
        return hints().map { it.promptOptions.primaryText.toString() }
    }

    /** Taps the shown hint, on the view it points at ([target]) or else outside it. */
    private fun tapHint(target: Int? = null) {
        val hint = hints().single()
        // With no target, at stays (0, 0) and size is null, so x = 0 + 2 / 2 = 1 and y = 1, a
        // point near the window's corner, away from any target; a target at x 40 and 100 wide
        // gives x = 40 + 50 = 90.
        val at = IntArray(2).also { target?.let { id -> app.find<View>(id).getLocationInWindow(it) } }
        val size = target?.let { app.find<View>(it) }
        val x = at[0] + (size?.width ?: 2) / 2f
        val y = at[1] + (size?.height ?: 2) / 2f
        val t = SystemClock.uptimeMillis()
        hint.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        hint.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        app.settle().settle()
    }

    private fun watchSnow() = app.find<ViewGroup>(R.id.rootContainer).setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
        // Only ConfettiView children are recorded, so other views added to the root don't count as
        // snowfalls.
        override fun onChildViewAdded(parent: View, child: View) { if (child.javaClass.simpleName == "ConfettiView") snowfalls += child }
        override fun onChildViewRemoved(parent: View, child: View) {}
    })

    @Test
    fun hintsShowOnceAndSnowFallsOnceInItsSeason() {
        val today = Calendar.getInstance()
        // In season means any day of December, or January 1 to 6; for example January 6 gives true
        // and January 7 gives false.
        val inSeason = today.get(Calendar.MONTH) == Calendar.DECEMBER ||
            today.get(Calendar.MONTH) == Calendar.JANUARY && today.get(Calendar.DAY_OF_MONTH) <= 6
        app.launch()
        watchSnow()
        app.signIn().settle()
        assertEquals(if (inSeason) 1 else 0, snowfalls.size)
        // The preference flag is set only when snow fell, and stays false out of season.
        assertEquals(inSeason, PreferenceStores.getSharedPreferences().getBooleanByResource(R.string.pref_xmas_let_it_snow, false))

        assertEquals(listOf(app.activity.getString(R.string.Onboarding_Main_CTA_NewInstall)), profileTabHints())
        tapHint(R.id.navigationAction)
        assertTrue(hints().isEmpty())

        app.restart().awaitView(R.id.bottomNavigationView)
        watchSnow()
        assertEquals(listOf(app.activity.getString(R.string.Onboarding_Profile_Main_Settings_Message)), profileTabHints())
        tapHint()
        assertTrue(hints().isEmpty())

        app.restart().awaitView(R.id.bottomNavigationView)
        watchSnow()
        assertEquals(emptyList<String>(), profileTabHints())
        // The count still equals one in season after two restarts, so the snow did not fall again.
        assertEquals(if (inSeason) 1 else 0, snowfalls.size)
    }
}
