/*
 * Gives consent in the upload flow, then opens a payable invoice's payment review twice. The first
 * time it is closed without paying, which leaves the document unpaid. The second time a payment is
 * reported, a return from the bank app is simulated and the paid dialog is confirmed. Only then do
 * the server and the viewer show the invoice as paid. A second payable invoice checks that only
 * the reviewed one changes.
 */
package de.quaneza.mobile.app

import android.content.Intent
import android.net.Uri
import android.view.View
import de.quaneza.mobile.R
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.main.documents.payment.PaymentReviewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The payment consent sheet, then a payable document's payment review; paid only after a payment that the test reports. */
@RunWith(de.quaneza.mobile.host.AppHost::class)
@Config(qualifiers = "de-rDE") // the payment consent is asked for in German only
class PaymentReviewTest {
    @get:Rule val app = App()

    private val berger = "Invoice Dr. Berger"

    @Test
    fun paymentReview() {
        app.server.store.addPaymentData(app.server.store.addDocument("p-anna", berger, "other-invoice", "invoice", 1), "RF18539007547034")
        // A second payable invoice whose paid flag must stay false at the end.
        app.server.store.addPaymentData(app.server.store.addDocument("p-anna", "Invoice Dr. Lang", "other-invoice", "invoice", 3), "RF71000000000002")
        app.signIn().tab(2).awaitText("Upload a document").tap("Upload a document").newIntent()
        // Both blocks are tapped before agreeing, which enables the consent for the server to
        // store.
        app.awaitView(R.id.consentAgree).tap(R.id.consentBlock).tap(R.id.conditionsBlock).tap(R.id.consentAgree)
        app.settle({ app.server.store.consentOf("p-anna", "payment_data_extraction") == true })
        assertTrue(nextStarted().component!!.className.endsWith("ScanActivity"))

        app.openDocumentsTab()
        app.openDocument(berger).awaitView(R.id.payBtn).tap(R.id.payBtn).startNext().awaitText("Payment reference: RF18539007547034")
        // The test device has no banking app, so the review shows this notice instead of a bank
        // choice.
        assertTrue(app.shows("No banking app is installed on this device."))
        // Closing the review without a reported payment must leave no paid mark and no
        // paid-confirmation dialog.
        app.tap(R.id.closeButton).popFinished()
        assertEquals(false, app.serverDocument(berger)["marked_as_paid"])
        assertEquals(null, app.findOrNull<View>(R.id.paidMarkLabel))
        assertEquals(null, app.findOrNull<View>(R.id.btYes))

        app.tap(R.id.payBtn).startNext().awaitText("Payment reference: RF18539007547034")
        ServiceLocator2.provideGiniHealth().reportPaymentDone("Testbank")
        app.settle()
        // After the payment report, the return link reopens the review, and clearTop brings up the
        // dialog whose yes marks the document paid.
        bankReturns().clearTop().awaitView(R.id.btYes).tap(R.id.btYes)
        app.settle({ app.serverDocument(berger)["marked_as_paid"] == true && app.findOrNull<View>(R.id.paidMarkLabel) != null })
        assertEquals(false, app.serverDocument("Invoice Dr. Lang")["marked_as_paid"])
    }

    /** The bank app opens the app's payment-requester link, as Android delivers it (to the payment review). */
    private fun bankReturns(): App {
        // The link as a bank app would send it: a view intent with the browsable category.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("quaneza://payment-requester")).addCategory(Intent.CATEGORY_BROWSABLE)
        val target = app.activity.packageManager.queryIntentActivities(link, 0).map { it.activityInfo.name }
        // Asserts that the manifest resolves the link to the payment review before starting it
        // explicitly with setClassName, so startNext builds exactly that activity.
        assertTrue(target.toString(), PaymentReviewActivity::class.java.name in target)
        app.activity.startActivity(link.setClassName(app.activity, PaymentReviewActivity::class.java.name))
        return app.startNext()
    }

    /**
     * Each call takes the recorded intent off Robolectric's queue, so a second call sees the next
     * one or null.
     */
    private fun nextStarted() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
}
