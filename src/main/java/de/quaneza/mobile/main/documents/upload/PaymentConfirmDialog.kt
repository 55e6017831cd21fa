/*
 * Bottom sheet that asks for consent to payment extraction and reports the answer through a
 * PaymentConfirmListener. onCreate inflates the layout and wires the yes and no buttons to
 * respond(), which calls the listener and then dismisses. It also adds a cancel listener that
 * reports false. It draws an inline transfer icon into the message and passes a click action for
 * the terms text that opens the consent URL.
 */
package de.quaneza.mobile.main.documents.upload

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import de.quaneza.mobile.R
import de.quaneza.mobile.support.Navigator
import de.quaneza.mobile.deeplinks.util.applyClickSpan
import de.quaneza.mobile.widget.TrackedBottomSheetDialog

/**
 * Confirmation dialog for payment extraction.
 *
 * @constructor context and confirmation listener
 */
class PaymentConfirmDialog(context: Context, private val confirmListener: PaymentConfirmListener) :
    TrackedBottomSheetDialog(context) {

    companion object {

        private fun onYesClicked(dialog: PaymentConfirmDialog, view: View) {
            dialog.respond(true)
        }

        private fun onNoClicked(dialog: PaymentConfirmDialog, view: View) {
            dialog.respond(false)
        }

        private fun onCancelled(dialog: PaymentConfirmDialog, di: DialogInterface) {
            // Reached when the dialog is cancelled, for example by a back press. The cancel
            // already closes the dialog, so only the listener is told false.
            dialog.confirmListener.onConfirm(false)
        }
    }

    private fun respond(confirmed: Boolean) {
        confirmListener.onConfirm(confirmed)
        // The listener runs before dismiss(), and dismiss() does not trigger the cancel listener,
        // so each button tap gives one onConfirm call.
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val dialog = this
        val view = LayoutInflater.from(context)
            .inflate(R.layout.payment_extraction_confirm_controller, null, false)

        // The content view is set before super.onCreate, and the findViewById calls below depend
        // on it. Any id missing from the layout throws at its !!.
        setContentView(view)
        super.onCreate(savedInstanceState)

        val yes = findViewById<View>(R.id.yesButton)!!
        val no = findViewById<View>(R.id.noButton)!!

        val body: TextView = findViewById(R.id.messageBody)!!
        val terms: TextView = findViewById(R.id.terms)!!

        // Specify Button actions
        yes.setOnClickListener { onYesClicked(dialog, it) }
        no.setOnClickListener { onNoClicked(dialog, it) }

        val messageBody = context.getString(R.string.Documents_Payment_Upload_Confirmation_Subtitle)
        val paymentIcon = SpannableString(messageBody)
        // The subtitle string must contain the literal <icon> placeholder. Its first occurrence is
        // covered by an ImageSpan, so those six characters render as the transfer icon. For "Pay
        // <icon> now", iconIndex is 4 and the span covers 4 to 10.
        val iconIndex = messageBody.indexOf("<icon>")
        paymentIcon.setSpan(
            ImageSpan(context, R.drawable.ic_transfer_small, ImageSpan.ALIGN_BASELINE),
            iconIndex,
            iconIndex + "<icon>".length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        body.text = paymentIcon

        // Show Terms and Conditions
        val termsLink = context.getString(R.string.App_PaymentExtractionConsentURL)
        val clickableText = context.getString(R.string.Documents_Payment_Upload_Confirmation_Terms_LinkTitle)

        val fullText = context.getString(R.string.Documents_Payment_Upload_Confirmation_Terms, clickableText)
        // LinkMovementMethod lets the TextView pass taps to clickable spans. Without it, the terms
        // link would not react.
        terms.movementMethod = LinkMovementMethod.getInstance()
        // applyClickSpan gets clickableText, the same text formatted into fullText, and a lambda
        // that opens termsLink.
        terms.text = SpannableString(fullText).applyClickSpan(clickableText, {
            Navigator.openUrl(terms.context, termsLink)
        })

        setOnCancelListener { di -> onCancelled(dialog, di) }
    }
}
