package de.quaneza.mobile.app

import android.view.View
import de.quaneza.mobile.R
import de.quaneza.mobile.appointment.AppointmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import com.google.android.material.textfield.TextInputLayout
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import com.google.android.material.R as MaterialR

/**
 * The profile's health check-ups from the timeline's entry, the info pages, a check-up's detail with
 * its regulated fees table and export menu, and its booking link into the appointment flow. The export itself (the
 * table drawn into android.graphics.pdf.PdfDocument by FileBitmapSaver) can't run here: Robolectric has no native
 * part for PdfDocument (it comes up closed), so the test stops at the menu.
 */
@RunWith(de.quaneza.mobile.host.AppHost::class)
class CheckupsTest {
    @get:Rule
    val app = App()

    @Test
    fun checkups() {
        app.signIn().awaitText("Health check-ups")
        app.tap("Health check-ups").awaitText("General check-up")
        assertEquals(listOf("General check-up", "Skin cancer screening", "Vaccination check", "Professional tooth cleaning"),
            app.rowTexts(R.id.healthCheckupsList).filter { it.endsWith("check-up") || it.endsWith("screening") || it.endsWith("check") || it.endsWith("cleaning") })

        val about = ArrayList<View>().also { views -> app.windows().forEach { it.findViewsWithText(views, "About check-ups", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) } }
        about.last().performClick()
        app.awaitText("About check-ups")
        assertTrue(app.rowTexts(R.id.infoList).containsAll(listOf("Why check-ups matter", "Preventive examinations", "Medical check-up", "How we help")))
        app.back().awaitText("Skin cancer screening")

        app.tap("General check-up").awaitText("Check of heart, circulation and kidneys.")
        assertTrue(app.shows("Recommended: every 3 years from age 35"))
        app.tap("Regulated fees").awaitText("Consultation of at least 10 minutes")
        assertTrue(app.texts().containsAll(listOf("General check-up", "GOÄ", "29", "Health examination", "EBM", "01732", "Health check-up")))
        app.tap(R.id.regulatedFeesMenu)
        assertTrue(app.shows("Export as PDF") && app.shows("Print"))
        app.tapItem("Print")
        app.back().awaitText("Book an appointment")

        app.back().tap("Skin cancer screening").awaitText("Examination of the whole skin.")
        assertFalse(app.shows("Regulated fees")) // it has no regulated fees
        app.back().tap("General check-up").awaitText("Book an appointment")

        // a past check-up: its day typed into the date picker, listed under the previous ones and held by the
        // server; deleted again
        val day = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(java.util.Calendar.DATE, -10) }.time
        app.tap(R.id.hcLastCheckupAdd).tap(MaterialR.id.mtrl_picker_header_toggle)
        app.find<TextInputLayout>(MaterialR.id.mtrl_picker_text_input_date).editText!!
            .setText(DateFormat.getDateInstance(DateFormat.SHORT).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(day))
        app.tap(MaterialR.id.confirm_button).awaitView(R.id.performedCheckupDelete)
        val utcMidnight = day.time - day.time % 86_400_000 // the picker's selection; the app sends it as the device's day
        assertEquals(listOf(SimpleDateFormat("yyyy-MM-dd").format(Date(utcMidnight))), app.server.store.performedDays("p-anna", "general_checkup"))
        assertEquals(1, app.rowTexts(R.id.hcLastCheckupsList).count { it != "Previous check-ups" })
        app.tap(R.id.performedCheckupDelete).tap("Continue").settle({ app.findOrNull<View>(R.id.performedCheckupDelete) == null })
        assertEquals(emptyList<String>(), app.server.store.performedDays("p-anna", "general_checkup"))
        app.tap(R.id.hcRecommendedAction).startNext()
        assertTrue(app.top is AppointmentActivity)
        app.awaitText("Choose a doctor").awaitText("Any doctor near me") // the doctor type comes with the check-up
    }
}
