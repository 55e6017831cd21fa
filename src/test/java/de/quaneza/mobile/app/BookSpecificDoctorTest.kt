/*
 * Drives one booking with a specific doctor from the action sheet to the sent request, then checks
 * the request that the server stored. Anna's consent is cleared first so that the consent screens
 * appear, and the test waits until proceeding has set it on the server. The BookingDriver helpers
 * then choose the doctor type, fill in the doctor's details, pick a reason and two dates through
 * tapDay, and add the free text. The summary's texts are compared with what was entered, and the
 * single stored request is parsed by requests and checked field by field, with its dates written
 * by day.
 */
package de.quaneza.mobile.app

import android.view.View
import android.widget.CalendarView
import com.google.gson.JsonObject
import de.quaneza.mobile.R
import de.quaneza.mobile.app.BookingDriver.CONSENT
import de.quaneza.mobile.app.BookingDriver.chooseDoctor
import de.quaneza.mobile.app.BookingDriver.openFromActionSheet
import de.quaneza.mobile.app.BookingDriver.plusDays
import de.quaneza.mobile.app.BookingDriver.requests
import de.quaneza.mobile.app.BookingDriver.tapDay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** A booking with a specific doctor, step by step from the action sheet's booking entry. */
@RunWith(de.quaneza.mobile.host.AppHost::class)
class BookSpecificDoctorTest {
    @get:Rule val app = App()

    @Test fun aSpecificDoctorIsBookedStepByStep() {
        app.launch()
        // Setting the consent to false before sign-in makes the flow show the consent screens for
        // Anna.
        app.server.store.setConsent("p-anna", CONSENT, false)
        app.signIn()
        openFromActionSheet(app)
        app.awaitText("Anna Beispiel").tap("Anna Beispiel").tap("Continue")
        // the consent screen: intro, then the legal text; proceeding gives the consent on the server
        app.awaitView(R.id.consentProceed).tap(R.id.consentProceed)
        // The second screen is the one that also has a cancel button; tapping proceed on it gives
        // the consent.
        app.awaitView(R.id.consentCancel).tap(R.id.consentProceed)
        // Waits until the store records the consent as true, so the later steps run with the
        // consent already given.
        app.settle({ app.server.store.consentOf("p-anna", CONSENT) == true })
        chooseDoctor(app, "A specific doctor")
        app.awaitText("Dermatologist").tap("Dermatologist").tap(R.id.appointmentNextButton)

        // the doctor's data: the city comes from the profile; Next is refused while the name is empty or the zip invalid
        app.awaitText("Details of your doctor")
        // With the name still empty, Next stays disabled.
        assertFalse(app.find<View>(R.id.specialistNextButton).isEnabled)
        app.type(R.id.specialistNameEdt, "Dr. Weber").type(R.id.specialistZipView, "1011")
        // The four-digit zip "1011" is not valid, so Next is still disabled even though a name is
        // now set.
        assertFalse(app.find<View>(R.id.specialistNextButton).isEnabled)
        app.type(R.id.specialistZipView, "10115").type(R.id.specialistPhoneEdt, "030 5550100").tap(R.id.specialistNextButton)
        app.awaitText("Skin screening").tap("Skin screening").tap(R.id.appointmentNextButton)

        // two dates from the calendar: days before its window take no tap, a weekend day is refused with a message
        app.awaitText("On dates I choose").tap("On dates I choose").tap("Add a date")
        // The calendar's minDate is the first day it accepts, and it anchors every later date in
        // the test.
        val first = Calendar.getInstance().apply { timeInMillis = app.awaitView(R.id.calendarView).find<CalendarView>(R.id.calendarView).minDate }
        // The day before minDate lies outside the calendar's window, so tapDay returns false.
        assertFalse(tapDay(app, first.plusDays(-1)))
        // The offset is the number of days from first to the next Saturday (Calendar.SATURDAY is
        // 7): a Wednesday (4) gives (7 - 4 + 7) % 7 = 3, and a Saturday gives 0.
        assertTrue(tapDay(app, first.plusDays((Calendar.SATURDAY - first.get(Calendar.DAY_OF_WEEK) + 7) % 7)))
        app.awaitText("Appointments are not available at weekends. Please choose a weekday.").tap("OK")
        assertTrue(tapDay(app, first))
        app.tap("Morning").tap("Done")
        // The second date starts one week after the first, on the same weekday.
        var second = first.plusDays(7)
        app.tap("Add a date").awaitView(R.id.calendarView)
        // While the tapped day brings up the public-holiday message, the message is dismissed and
        // the next day is tried; the loop also stops once tapDay returns false.
        while (tapDay(app, second) && app.shows("This day is a public holiday. Please choose another date.")) {
            app.tap("OK")
            second = second.plusDays(1)
        }
        app.tap("Afternoon").tap("Done").tap(R.id.appointmentNextButton)
        app.awaitView(R.id.appointmentExtraInfoFreetext).type(R.id.appointmentExtraInfoFreetext, "A new mole").tap(R.id.appointmentNextButton)

        app.awaitView(R.id.btMakeAppointment)
        // The doctor's block shows the name, the zip with its city and the phone, one per line.
        assertTrue(app.texts().containsAll(listOf("Anna Beispiel", "Dermatologist", "Dr. Weber\n10115 Berlin\n030 5550100", "Skin screening", "A new mole")))
        app.tap(R.id.btMakeAppointment).awaitText("Request sent")
        val request = requests(app).single()
        assertEquals("p-anna", request["profile_id"].asString)
        assertEquals("Dr. Weber" to "030 5550100", request["doctor"].asJsonObject.let { it["name"].asString to it["phone_number"].asString })
        assertEquals("screening", request["appointment_reason_identifier"].asString)
        // preferred_time_of_day is compared as its JSON text, which is why each expected value is
        // a quoted array string.
        assertEquals(listOf(day(first) to "[\"morning\"]", day(second) to "[\"afternoon\"]"),
            request["appointment"].asJsonObject["dates"].asJsonArray.map { (it as JsonObject)["date"].asString to it["preferred_time_of_day"].toString() })
        app.tap("OK")
        // Tapping OK on the confirmation finishes the booking activity.
        assertTrue(app.top.isFinishing)
    }

    /**
     * Uses Locale.ROOT so that the yyyy-MM-dd text does not depend on the device's default locale.
     */
    private fun day(c: Calendar) = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(c.time)
}
