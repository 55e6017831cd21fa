package de.quaneza.mobile.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Camera
import android.net.Uri
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import backend.Store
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
import org.robolectric.shadows.ShadowCamera
import java.io.File

/** Issue 16, job 2: the profile selector switches the active profile (the tabs follow it); a child is added. */
@RunWith(de.quaneza.mobile.host.AppHost::class)
class FamilyTest {
    @get:Rule
    val app = App()

    private fun tab(index: Int) = app.apply { find<BottomNavigationView>(R.id.bottomNavigationView).getItemViewAt(index).view.performClick(); settle() }

    @Test
    fun switchesToBen() {
        app.signIn()
        assertTrue(app.shows("You have 2 open to-do(s)."))
        app.openProfileTab().tap("Switch profile").awaitText("Ben Beispiel")
        assertFalse(app.find<View>(R.id.profileSelectorConfirm).isEnabled)
        app.tap("Ben Beispiel").tap("Continue").awaitText("Q-100200301")
        assertTrue(app.shows("Ben"))
        assertFalse(app.shows("Add a child") || app.shows("Health X"))
        tab(0).awaitText("1 check-up(s) are due.")
        assertFalse(app.shows("open to-do(s)"))
    }
}
