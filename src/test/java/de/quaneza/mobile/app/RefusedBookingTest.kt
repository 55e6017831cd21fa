package de.quaneza.mobile.app

import android.view.View
import de.quaneza.mobile.R
import de.quaneza.mobile.app.BookingDriver.asapToSummary
import de.quaneza.mobile.app.BookingDriver.chooseDoctor
import de.quaneza.mobile.app.BookingDriver.openFromCheckup
import de.quaneza.mobile.app.BookingDriver.requests
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * A submission that the server refuses shows an error (the app's general one: the summary's view
 * model carries no server message) and keeps the draft, which the error's retry submits.
 */
@RunWith(de.quaneza.mobile.host.AppHost::class)
class RefusedBookingTest {
    @get:Rule val app = App()

    @Test fun aRefusedSubmissionShowsTheErrorAndKeepsTheDraft() {
        app.signIn()
        openFromCheckup(app)
        chooseDoctor(app, "Any doctor near me")
        app.awaitView(R.id.anydataZipView).tap(R.id.anydataNextButton)
        val summary = asapToSummary(app, "Mornings suit best")
        // booking is switched off for the profile on the server meanwhile: the submission is refused
        app.server.store.setAttribute("p-anna", "appointment_booking_available", "disabled")
        app.tap(R.id.btMakeAppointment).awaitText("Something went wrong. Please try again.")
        assertTrue(app.texts().containsAll(summary) && app.find<View>(R.id.btMakeAppointment).isEnabled)
        assertEquals(0, requests(app).size)

        app.server.store.setAttribute("p-anna", "appointment_booking_available", "enabled")
        app.tap(R.id.btnEnd).awaitText("Request sent")
        val request = requests(app).single()
        assertEquals(listOf("any", "10115", "screening", "Mornings suit best"),
            listOf(request["doctor"].asJsonObject["selection"], request["doctor"].asJsonObject["zip"], request["appointment_reason_identifier"], request["additional_freetext"]).map { it.asString })
    }
}
