/*
 * Shows a bottom-sheet success message with a fixed title, message and icon as soon as this
 * controller's view exists. onCreateView supplies the controller's own layout, then onViewCreated
 * builds and shows the sheet, keeping it in a field. onDestroyView closes that same sheet. When
 * the sheet is dismissed, a parent AppointmentController is resumed.
 */
package de.quaneza.mobile.appointment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import de.quaneza.mobile.R
import de.quaneza.mobile.widget.AlertBottomSheet
import de.quaneza.mobile.widget.OttoBaseController
import de.quaneza.mobile.widget.TrackedBottomSheetDialog

class BookingSuccessDialogController(args: Bundle? = null) : OttoBaseController(args) {

    override val trackingName: String = "booking_success"

    private var dialog: TrackedBottomSheetDialog? = null

    override fun onViewCreated(view: View, context: Context) {
        super.onViewCreated(view, context)

        // build() may return null; then nothing is shown and onDestroyView has nothing to dismiss.
        dialog = AlertBottomSheet.Builder(context)
                .setTitleRes(R.string.Appointment_Success_New_Title)
                .setMessageRes(R.string.Appointment_Success_New_Content)
                .setIconRes(R.drawable.ic_appointment_success)
                .build()
                ?.apply {
                    // Only an AppointmentController from getParentController() gets onResume; any other result is
                    // ignored.
                    setOnDismissListener { (getParentController() as? AppointmentController)?.onResume() }
                }
        dialog?.show()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        // The false argument makes inflate return the layout root without adding it to container.
        return inflater.inflate(R.layout.appointment_activity, container, false)
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        // The sheet lives in its own window, so it is closed here explicitly rather than going
        // away with the view.
        dialog?.dismiss()
    }
}
