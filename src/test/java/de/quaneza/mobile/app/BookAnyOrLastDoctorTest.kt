package de.quaneza.mobile.app

import android.view.View
import android.widget.EditText
import de.quaneza.mobile.R
import de.quaneza.mobile.app.BookingDriver.asapToSummary
import de.quaneza.mobile.app.BookingDriver.chooseDoctor
import de.quaneza.mobile.app.BookingDriver.openFromActionSheet
import de.quaneza.mobile.app.BookingDriver.openFromCheckup
import de.quaneza.mobile.app.BookingDriver.requests
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** A booking with any doctor, then with a specific one, which the next booking offers as last doctor. */
@RunWith(de.quaneza.mobile.host.AppHost::class)
class BookAnyOrLastDoctorTest {
    @get:Rule val app = App()

    @Test fun anyDoctorThenTheLastDoctorIsOfferedTheNextTime() {
        app.signIn()
        // any doctor, from the check-up's booking entry (dermatologist, skin screening): the address comes from the profile
        openFromCheckup(app)
        chooseDoctor(app, "Any doctor near me")
        assertEquals("10115" to "Berlin", app.awaitView(R.id.anydataZipView).let { field(R.id.anydataZipView) to field(R.id.anydataCityView) })
        assertFalse(app.type(R.id.anydataZipView, "1446").find<View>(R.id.anydataNextButton).isEnabled)
        app.type(R.id.anydataZipView, "14467").type(R.id.anydataCityView, "Potsdam").tap(R.id.anydataNextButton)
        assertTrue(asapToSummary(app).containsAll(listOf("Dermatologist", "14467 Potsdam", "As soon as possible", "Skin screening")))
        app.tap(R.id.btMakeAppointment).awaitText("Request sent").tap("OK").popFinished()

        // a specific doctor from the same entry; any doctor left no last doctor to offer
        openFromCheckup(app)
        assertFalse("Your last doctors" in chooseDoctor(app, "A specific doctor"))
        app.awaitView(R.id.specialistNameEdt).type(R.id.specialistNameEdt, "Dr. Weber").type(R.id.specialistZipView, "10115").tap(R.id.specialistNextButton)
        asapToSummary(app)
        app.tap(R.id.btMakeAppointment).awaitText("Request sent").tap("OK").popFinished()

        // the next booking offers Dr. Weber as last doctor, which skips the specialty and the doctor's data
        openFromActionSheet(app)
        app.awaitText("Anna Beispiel").tap("Anna Beispiel").tap("Continue")
        assertTrue(chooseDoctor(app, "Dr. Weber").containsAll(listOf("Your last doctors", "Dermatologist")))
        app.awaitText("Acute complaints").tap("Acute complaints").tap(R.id.appointmentNextButton)
        assertTrue(asapToSummary(app, "Itching").joinToString("|").let { "Dr. Weber\n10115 Berlin" in it && "|Acute complaints|Additional information|Itching|" in it })
        app.tap(R.id.btMakeAppointment).awaitText("Request sent")

        val doctors = requests(app).map { it["doctor"].asJsonObject }
        assertEquals(listOf("any", "specific", "specific"), doctors.map { it["selection"].asString })
        assertEquals(listOf("14467 Potsdam", "10115 Berlin Dr. Weber", "10115 Berlin Dr. Weber"),
            doctors.map { listOfNotNull(it["zip"], it["city"], it["name"]).joinToString(" ") { v -> v.asString } })
        assertEquals(listOf("screening", "screening", "acute"), requests(app).map { it["appointment_reason_identifier"].asString })
    }

    private fun field(id: Int) = app.find<EditText>(id).text.toString()
}
