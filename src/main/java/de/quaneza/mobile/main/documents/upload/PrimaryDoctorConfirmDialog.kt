/*
 * Bottom sheet that asks for confirmation of the primary doctor and is built entirely in init. Its
 * yes and no buttons report the answer through an optional PrimaryDoctorConfirmListener and then
 * dismiss the dialog.
 */
package de.quaneza.mobile.main.documents.upload

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import de.quaneza.mobile.R
import de.quaneza.mobile.widget.TrackedBottomSheetDialog

/**
 * Confirmation dialog of [PrimaryDoctorConfirmListener].
 *
 * @constructor context and confirmation listener
 */
class PrimaryDoctorConfirmDialog(context: Context, private val confirmListener: PrimaryDoctorConfirmListener?) :
    TrackedBottomSheetDialog(context) {

    companion object {

        private fun onYesClicked(dialog: PrimaryDoctorConfirmDialog, view: View) {
            dialog.respond(true)
        }

        private fun onNoClicked(dialog: PrimaryDoctorConfirmDialog, view: View) {
            dialog.respond(false)
        }
    }

    init {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.scan_primary_doctor_confirmation_controller, null, false)
        val yes = view.findViewById<View>(R.id.yesButton)
        val no = view.findViewById<View>(R.id.noButton)

        // Specify Button actions
        val dialog = this
        yes.setOnClickListener { onYesClicked(dialog, it) }
        no.setOnClickListener { onNoClicked(dialog, it) }

        setContentView(view)

        // Outside taps do not close it. A back press can still cancel it, and no listener call is
        // made then.
        setCanceledOnTouchOutside(false)
    }

    private fun respond(confirmed: Boolean) {
        // With a null listener, the buttons only dismiss the dialog.
        confirmListener?.onConfirm(confirmed)
        dismiss()
    }

}
