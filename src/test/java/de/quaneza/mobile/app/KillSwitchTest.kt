package de.quaneza.mobile.app

import android.net.Uri
import de.quaneza.mobile.R
import de.quaneza.mobile.di.ServiceLocator2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * With the kill switch's minimum version above the app's (1.44.4), the start shows the update
 * prompt, which neither back nor "Update" (it opens the store) leaves; the in-app update check fails here (no Play
 * Store), so the kill switch alone decides.
 */
@RunWith(de.quaneza.mobile.host.AppHost::class)
class KillSwitchTest {
    init {
        System.setProperty("backend.minVersion", "1.45")
    }

    @get:Rule
    val app = App()

    @After
    fun clear() {
        System.clearProperty("backend.minVersion")
    }

    @Test
    fun killedVersionShowsUpdatePromptAndGoesNoFurther() {
        val message = app.launch().activity.getString(R.string.App_ForceUpdateMessage)
        app.awaitText(message)
        val updateInfo = ServiceLocator2.provideAppUpdateManager(app.activity).appUpdateInfo
        app.settle({ updateInfo.isComplete })
        assertFalse(updateInfo.isSuccessful)

        app.activity.onBackPressed()
        app.settle()
        assertTrue(app.shows(message))

        app.tap(app.activity.getString(R.string.App_Update))
        assertEquals(Uri.parse("market://details?id=de.quaneza.mobile"), shadowOf(app.activity).nextStartedActivity.data)
        assertTrue(app.shows(message))
    }
}
