package de.quaneza.mobile.app

import de.quaneza.mobile.R
import de.quaneza.mobile.app.BookingDriver.CONSENT
import de.quaneza.mobile.app.BookingDriver.openFromActionSheet
import de.quaneza.mobile.app.BookingDriver.openFromCheckup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The ways the booking flow ends early: booking off for the profile, consent refused, closing after a doctor type is known. */
@RunWith(de.quaneza.mobile.host.AppHost::class)
class BookingBranchesTest {
    @get:Rule val app = App()

    @Test fun theFlowEndsWhereBookingIsOffOrConsentRefusedAndAsksOnceADoctorTypeIsKnown() {
        app.launch()
        app.server.store.setConsent("p-anna", CONSENT, false)
        app.server.store.setAttribute("p-ben", "appointment_booking_available", "disabled")
        app.signIn()
        openFromActionSheet(app)
        app.awaitText("Ben Beispiel").tap("Ben Beispiel").tap("Continue")
        app.awaitText("Appointment booking is currently not available for your profile.").tap("OK")
        assertTrue(app.top.isFinishing)

        // the primary profile's consent is asked for; refusing it ends the flow
        app.popFinished()
        openFromActionSheet(app)
        app.awaitText("Anna Beispiel").tap("Anna Beispiel").tap("Continue")
        app.awaitView(R.id.consentProceed).tap(R.id.consentProceed).awaitView(R.id.consentCancel).tap(R.id.consentCancel)
        assertTrue(app.top.isFinishing)
        assertEquals(false, app.server.store.consentOf("p-anna", CONSENT))

        // from a check-up the doctor type is known: once the doctor choice is made, closing asks first
        app.popFinished()
        openFromCheckup(app)
        app.awaitView(R.id.consentProceed).tap(R.id.consentProceed).awaitView(R.id.consentCancel).tap(R.id.consentProceed)
        BookingDriver.chooseDoctor(app, "Any doctor near me")
        app.awaitView(R.id.anydataZipView).tap(R.id.toolbarClose).awaitText("Cancel booking?").tap("No")
        assertFalse(app.top.isFinishing)
        app.tap(R.id.toolbarClose).awaitText("Cancel booking?").tap("Yes")
        assertTrue(app.top.isFinishing)
        assertEquals(true, app.server.store.consentOf("p-anna", CONSENT))
    }
}
