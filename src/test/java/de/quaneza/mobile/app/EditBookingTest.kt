/*
 * Drives a booking for the child profile with a specific pediatrician through every step to the
 * summary, then walks back step by step to check that each screen still holds its input. It
 * recreates the activity to check that typed but unsubmitted text survives. It then edits the time
 * and the doctor from the summary's overlay, recreates again and sends the request. The last
 * assertions read the single request the server received and compare it with the edits. Each await
 * waits for the next screen before anything on it is tapped, so the order of calls matters.
 */
package de.quaneza.mobile.app

import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import de.quaneza.mobile.R
import de.quaneza.mobile.app.BookingDriver.asapToSummary
import de.quaneza.mobile.app.BookingDriver.chooseDoctor
import de.quaneza.mobile.app.BookingDriver.openFromActionSheet
import de.quaneza.mobile.app.BookingDriver.requests
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Back through the steps, a configuration change, editing steps from the summary. */
@RunWith(de.quaneza.mobile.host.AppHost::class)
class EditBookingTest {
    @get:Rule val app = App()

    @Test fun stepsKeepWhatWasEnteredAndEditsFromTheSummaryChangeIt() {
        app.signIn()
        openFromActionSheet(app)
        app.awaitText("Ben Beispiel").tap("Ben Beispiel").tap("Continue")
        chooseDoctor(app, "A specific doctor")
        app.awaitText("Pediatrician").tap("Pediatrician").tap(R.id.appointmentNextButton)
        app.awaitView(R.id.specialistNameEdt).type(R.id.specialistNameEdt, "Dr. Klein").type(R.id.specialistZipView, "10115").tap(R.id.specialistNextButton)
        app.awaitText("U examination").tap("U examination").tap(R.id.appointmentNextButton)
        // From here the summary shows, and the back steps below revisit the free text, the time
        // option and the appointment type in reverse order.
        asapToSummary(app, "Fever")

        // back through the steps: each shows what was entered
        assertEquals("Fever", app.back().text(R.id.appointmentExtraInfoFreetext))
        app.back()
        // The morning slot's activated state is checked together with the option, so going back
        // keeps the slot choice as well as the radio button.
        assertTrue(app.find<RadioButton>(R.id.asapOption).isChecked && app.find<View>(R.id.llMorning).isActivated)
        // An enabled next button on the appointment-type step shows that the earlier selection is
        // still held.
        assertTrue(app.back().find<View>(R.id.appointmentNextButton).isEnabled)
        assertEquals("Dr. Klein", app.back().text(R.id.specialistNameEdt))
        // a configuration change keeps the input not yet submitted
        app.type(R.id.specialistPhoneEdt, "030 7654321").recreate()
        assertEquals(listOf("Dr. Klein", "030 7654321"), listOf(app.text(R.id.specialistNameEdt), app.text(R.id.specialistPhoneEdt)))
        app.tap(R.id.specialistNextButton).awaitText("U examination").tap(R.id.appointmentNextButton)
        app.awaitView(R.id.asapOption).tap(R.id.appointmentNextButton).awaitView(R.id.appointmentExtraInfoFreetext).tap(R.id.appointmentNextButton)
        // The doctor card joins name, zip with a city that was never typed, and phone on separate
        // lines; containsAll ignores order and any other texts.
        assertTrue(app.awaitView(R.id.btMakeAppointment).texts().containsAll(listOf("Dr. Klein\n10115 Berlin\n030 7654321", "As soon as possible", "Fever")))

        // edits from the summary, each in the edit overlay, confirmed with its OK
        app.tap(R.id.tvDate).awaitView(R.id.submitButton)
        app.tap("At another time (describe)").type(R.id.etFreeText, "Evenings after six").tap(R.id.submitButton)
        app.tap(R.id.tvDoctor).awaitView(R.id.submitButton)
        app.type(R.id.specialistNameEdt, "Dr. Ott").tap(R.id.submitButton)
        // Recreating after both edits checks that the summary keeps the edited values, not the
        // ones first entered.
        app.recreate()
        assertTrue(app.awaitView(R.id.btMakeAppointment).texts().containsAll(listOf("Dr. Ott\n10115 Berlin\n030 7654321", "Evenings after six", "U examination", "Fever")))
        app.tap(R.id.btMakeAppointment).awaitText("Request sent")
        // single() fails if the tap sent no request or more than one.
        val request = requests(app).single()
        assertEquals("Dr. Ott" to "030 7654321", request["doctor"].asJsonObject.let { it["name"].asString to it["phone_number"].asString })
        // The free-text time is sent as a typed object; the exact string also fixes the key order,
        // type before value.
        assertEquals("{\"type\":\"free_text\",\"value\":\"Evenings after six\"}", request["appointment"].toString())
    }

    private fun App.text(id: Int) = find<EditText>(id).text.toString()
}
