/*
 * Shows a success alert for an added IBAN by filling the generic alert_bottom_sheet layout with a
 * success icon, a fixed title, confirmation text and a continue button. A tap on the button goes
 * through the companion onContinueClicked, which reaches the target controller only when it is a
 * RequestIbanController.
 */
package de.quaneza.mobile.main.documents.upload

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import de.quaneza.mobile.R
import de.quaneza.mobile.widget.ViewModelController

class IbanAddedAlertController(args: Bundle? = null) : ViewModelController(args, R.layout.alert_bottom_sheet) {

    companion object {
        private fun onContinueClicked(controller: IbanAddedAlertController, view: View) {
            // Only a RequestIbanController target is notified. Any other result of getTargetController() makes the
            // tap do nothing.
            when (val target = controller.getTargetController()) {
                is RequestIbanController -> target.notifyClosed()
            }
        }
    }

    private val screenTag = "request_iban_success"
    override val trackingName: String get() = screenTag

    override fun onViewCreated(view: View, context: Context) {
        super.onViewCreated(view, context)

        // All four ids must exist in alert_bottom_sheet, because the results are used without null
        // checks.
        val icon = view.findViewById<ImageView>(R.id.alertIcon)
        val title = view.findViewById<TextView>(R.id.alertTitle)
        val message = view.findViewById<TextView>(R.id.alertMessage)
        val button = view.findViewById<Button>(R.id.btOk)

        icon.setImageResource(R.drawable.ic_appointment_success)
        title.setText(R.string.Bkv_Iban_Added)
        message.setText(R.string.Bkv_Iban_Added_Confirmation)
        button.setText(R.string.App_Continue)
        // The tap only forwards to onContinueClicked. Nothing here removes this controller, and
        // the clicked view is passed along but not used.
        button.setOnClickListener { onContinueClicked(this, it) }

    }
}
