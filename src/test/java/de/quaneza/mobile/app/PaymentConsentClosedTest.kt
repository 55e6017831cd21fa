/*
 * Runs under a German locale, where the payment consent is asked for. It adds a payable invoice,
 * opens the upload flow and closes the consent sheet. It then checks that no consent is stored, no
 * scan starts and the invoice shows no pay button. A second upload must go straight to scanning
 * without the sheet.
 */
package de.quaneza.mobile.app

import de.quaneza.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The payment consent refused: the closed sheet gives no consent and no payment, and is not asked again. */
@RunWith(de.quaneza.mobile.host.AppHost::class)
@Config(qualifiers = "de-rDE")
class PaymentConsentClosedTest {
    @get:Rule val app = App()

    @Test
    fun closedConsentSheet() {
        // The document only becomes payable once payment data is attached to it.
        app.server.store.addPaymentData(app.server.store.addDocument("p-anna", "Invoice Dr. Berger", "other-invoice", "invoice", 1), "RF18539007547034")
        app.signIn().tab(2).awaitText("Upload a document").tap("Upload a document").newIntent()
        app.awaitView(R.id.consentClose).tap(R.id.consentClose)
        assertEquals(null, app.server.store.consentOf("p-anna", "payment_data_extraction"))
        // Closing the sheet starts no activity, so the scan is not opened either.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)

        app.openDocument("Invoice Dr. Berger").awaitView(R.id.pdfView).settle(timeoutMs = 2_000)
        // Without the consent the invoice's viewer shows no pay button.
        assertEquals(null, app.findOrNull(R.id.payBtn))
        app.back().tab(2).awaitText("Upload a document").tap("Upload a document").newIntent()
        // The second upload starts the scan activity directly; the check below confirms the
        // consent sheet did not come back.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className.endsWith("ScanActivity"))
        assertEquals(null, app.findOrNull(R.id.consentAgree))
    }
}
