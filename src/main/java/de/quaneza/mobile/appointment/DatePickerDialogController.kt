/*
 * Runs a dialog for picking one date on a CalendarView together with time slots in a
 * TimeSlotPickerLayout. Every calendar or slot change goes to the view model, and the dialog
 * redraws from the states that the view model emits. createDialog builds the views, subscribes to
 * those states and then asks for the start and end of the date range. A Show state updates the
 * calendar bounds, the slot selection and the shown date, or it raises an info alert for dates
 * that are not workdays. A Saved state, which follows saveSelection, hands the result to the
 * target controller. View state is saved and restored as a Serializable under the view model's
 * class simple name.
 */
package de.quaneza.mobile.appointment

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.CalendarView
import de.quaneza.mobile.R
import de.quaneza.mobile.data.appointment.AppointmentCalendarViewModel
import de.quaneza.mobile.data.appointment.AppointmentCalendarViewModel.State
import de.quaneza.mobile.data.appointment.AvailableDaysProvider
import de.quaneza.mobile.data.appointment.TimeSlot
import de.quaneza.mobile.data.util.DayTypeResolver
import de.quaneza.mobile.data.util.DayTypeResolver.DayType
import de.quaneza.mobile.data.util.logging.createDate
import de.quaneza.mobile.deeplinks.util.controllerContext
import de.quaneza.mobile.support.AlertDialogBuilder
import de.quaneza.mobile.support.DialogController
import de.quaneza.mobile.widget.TimeSlotPickerLayout
import de.quaneza.mobile.widget.ToggleListener
import io.reactivex.disposables.Disposable
import java.io.Serializable
import java.util.Calendar

class DatePickerDialogController(
    dateToChangePos: Int? = null,
    preselectedDate: Long? = null,
    preselectedTimeSlots: List<TimeSlot>? = null,
    args: Bundle? = null
) : DialogController(args) {

    /**
     * The view model is built on first access from the constructor arguments. A fresh
     * DayTypeResolver is shared by the view model and its AvailableDaysProvider.
     */
    private val viewModel by lazy {
        val dayTypeResolver = DayTypeResolver.FACTORY.create()
        val useCase = AvailableDaysProvider(dayTypeResolver)
        AppointmentCalendarViewModel.create(
            dateToChangePos,
            preselectedDate,
            preselectedTimeSlots,
            dayTypeResolver,
            useCase
        )
    }

    private lateinit var calendarView: CalendarView
    private lateinit var timeSlotLayout: TimeSlotPickerLayout
    private var subscription: Disposable? = null
    /**
     * This field only ever holds the weekend or holiday alert built in handleViewState. It does
     * not hold the picker dialog that createDialog returns.
     */
    private var dialog: Dialog? = null

    @SuppressLint("InflateParams")
    override fun createDialog(inflater: LayoutInflater): Dialog {
        val contentView = inflater.inflate(R.layout.appointment_date_picker_dialog_controller, null, false)

        val dialog = AlertDialogBuilder(activity!!)
            .setView(contentView)
            .setPositiveButton(R.string.App_Finished, this::onFinishClicked)
            .setNegativeButton(R.string.App_Cancel, null)
            .create()

        calendarView = contentView.findViewById(R.id.calendarView)
        timeSlotLayout = contentView.findViewById(R.id.timeSlotLayout)
        // Any toggle sends the whole current selection to the view model, not only the index that
        // changed.
        timeSlotLayout.listener = object : ToggleListener {
            override fun onToggled(index: Int, isOn: Boolean) {
                viewModel.selectTimeSlots(timeSlotLayout.getSelectedTimeSlotList())
            }
        }
        calendarView.setOnDateChangeListener(this::onDateSelected)
        calendarView.weekDayTextAppearance
        // The code subscribes before requesting the start and end, so handleViewState is already
        // attached when the states from that request arrive.
        observeViewModel()
        viewModel.loadStartAndEnd()
        return dialog
    }

    override fun onRestoreViewState(view: View, savedViewState: Bundle) {
        super.onRestoreViewState(view, savedViewState)
        (savedViewState.getSerializable(viewModel.javaClass.simpleName))?.let {
            viewModel.setState(it)
        }
    }

    override fun onSaveViewState(view: View, outState: Bundle) {
        super.onSaveViewState(view, outState)
        when (val state = viewModel.getState()) {
            is Serializable -> outState.putSerializable(viewModel.javaClass.simpleName, state)
        }
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        // The subscription is disposed before refresh, so states that follow the refresh are no
        // longer handled by this controller.
        subscription?.dispose()
        dialog?.dismiss()
        viewModel.refresh()
    }

    private fun observeViewModel() {
        subscription = viewModel.getStateObservable().subscribe(this::handleViewState)
    }

    private fun handleViewState(state: State) {
        if (state is State.Show) {
            // Update calendar status
            if (calendarView.minDate != state.startMillis) calendarView.minDate = state.startMillis
            if (calendarView.maxDate != state.endMillis) calendarView.maxDate = state.endMillis

            // Update selection
            timeSlotLayout.setSelectedTimeSlotList(state.timeSlots)
            // When the controller has no activity, the else branch runs and the calendar moves to
            // selectedMillis whatever the day type is.
            val activityContext = activity
            // A weekend or holiday date builds an info message instead of moving the calendar.
            // Cancelling or confirming that message sets the calendar back to state.selectedMillis.
            if (activityContext != null && state.dayType != DayType.Workday) {
                // Remove existing alert dialog
                dialog?.dismiss()
                // Create message based on type
                val messageId = if (state.dayType == DayType.Weekend) R.string.Appointment_Date_Unavailable_Weekend_Message else R.string.Appointment_Date_Unavailable_Holiday_Message
                // Show date info
                dialog = AlertDialogBuilder(activityContext)
                    .setMessage(messageId)
                    .setPositiveButton(R.string.App_OK) { d, _ -> restoreCalendarDate(state, d) }
                    .setOnCancelListener { restoreCalendarDate(state, it) }
                    .show()
            } else {
                // The date is set without animation and centred in the calendar.
                calendarView.setDate(state.selectedMillis, false, true)
            }

        } else if (state is State.Saved) {
            // targetController must implement AppointmentSelectionListener; otherwise this cast
            // throws.
            val technicalReceiver = (targetController as AppointmentSelectionListener)
            // The position, date and slots are passed on exactly as they arrive in the Saved
            // state.
            technicalReceiver.onAppointmentSelected(state.dateToChangePos, state.selectedDate, state.timeSlots)
        }
    }

    private fun restoreCalendarDate(state: State.Show, it: DialogInterface) {
        // Unlike the direct jump in handleViewState, this moves the calendar back with animation.
        calendarView.setDate(state.selectedMillis, true, true)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onFinishClicked(dialog: DialogInterface, which: Int) {
        // The result reaches the target controller only through the Saved state that
        // handleViewState receives.
        viewModel.saveSelection()
    }

    /**
     * CalendarView reports the month zero-based, as Calendar does, so March arrives as 2.
     */
    private fun onDateSelected(view: CalendarView, year: Int, month: Int, dayOfMonth: Int) {
        val date = Calendar.getInstance().createDate(year, month, dayOfMonth)
        viewModel.loadWorkingDay(date)
    }
}
