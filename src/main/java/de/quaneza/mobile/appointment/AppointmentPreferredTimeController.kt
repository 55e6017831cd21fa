/*
 * Runs the appointment step where the user chooses a preferred time in one of three modes: as soon
 * as possible with time slots, a list of picked dates, or free text. Three view models drive it.
 * The preferred-time model owns the chosen mode, validity and navigation events. The time-slot and
 * date-picker models report slot toggles and date list changes, which this controller passes back
 * into the preferred-time model. Views are looked up in onViewCreated, and bindView subscribes to
 * every stream and wires the listeners that onDetachView removes again. Date dialogs are shown
 * inside preferredTimeContainer with this controller as their target.
 */
package de.quaneza.mobile.appointment

import android.content.Context
import android.os.Bundle
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import de.quaneza.mobile.data.appointment.AppointmentDatePickerViewModel
import de.quaneza.mobile.data.appointment.AppointmentDatePickerViewModel.DatePickerAction
import de.quaneza.mobile.data.appointment.AppointmentDatePickerViewModel.DatePickerState
import de.quaneza.mobile.data.appointment.AppointmentDateSelection
import de.quaneza.mobile.data.appointment.AvailableDate
import de.quaneza.mobile.data.appointment.AppointmentPreferredTimeViewModel
import de.quaneza.mobile.data.appointment.AppointmentPreferredTimeViewModel.State as AppointmentState
import de.quaneza.mobile.data.appointment.AppointmentPreferredTimeViewModel.DateChangePayload
import de.quaneza.mobile.data.appointment.AppointmentPreferredTimeViewModel.NavigationPayload as NavigationEvent
import de.quaneza.mobile.data.appointment.AppointmentPreferredTimeViewModel.NavigationTarget
import de.quaneza.mobile.data.appointment.TimeSlotPickerViewModel
import de.quaneza.mobile.data.appointment.TimeSlotPickerViewModel.TimeSlotState
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.di.ServiceLocator2.provideLanguageSettings as getLocaleManager
import de.quaneza.mobile.support.KeyboardUtils
import de.quaneza.mobile.dates.RelativeDateFormatter
import de.quaneza.mobile.dates.TodayYesterdayTexts
import de.quaneza.mobile.deeplinks.util.addTextChangeCallback
import de.quaneza.mobile.deeplinks.util.controllerContext
import de.quaneza.mobile.deeplinks.util.hide
import de.quaneza.mobile.deeplinks.util.setTextIfChanged
import de.quaneza.mobile.deeplinks.util.setVisible
import de.quaneza.mobile.deeplinks.util.show
import de.quaneza.mobile.widget.EditTextCounter
import de.quaneza.mobile.widget.ScrollableEditText
import de.quaneza.mobile.widget.StatefulActionButton
import de.quaneza.mobile.widget.TimeSlotPickerLayout
import de.quaneza.mobile.widget.ToggleListener

class AppointmentPreferredTimeController(args: Bundle? = null) :
    AppointmentBaseScreen(
        args,
        "booking_preferred_time",
        R.layout.appointment_preferred_time_controller
    ), ToggleListener,
    AppointmentDateListener,
    AppointmentSelectionListener {

    /**
     * The free-text limit is read from an integer resource on first access, and controllerContext
     * must be non-null at that point or the !! throws; the first access normally comes from
     * observePreferredTime in bindView.
     */
    private val preferredTimeViewModel: AppointmentPreferredTimeViewModel by lazy {
        appointment.getPreferredTime(
            controllerContext!!.resources.getInteger(
                R.integer.appointment_free_text_max_length
            )
        )
    }

    private val timeSlotPickerViewModel: TimeSlotPickerViewModel by lazy { appointment.getTimeSlots() }
    private val datePickerViewModel: AppointmentDatePickerViewModel by lazy { appointment.getDatePicker() }

    private lateinit var nextButton: StatefulActionButton
    private lateinit var timeSlotLayout: TimeSlotPickerLayout
    private lateinit var datePickerLabel: TextView
    private lateinit var radioGroup: RadioGroup
    private lateinit var datePickerContainer: ViewGroup
    private lateinit var preferredTimeContainer: ViewGroup
    private lateinit var freeTextOptionContainer: ViewGroup
    private lateinit var freeTextInput: ScrollableEditText
    private lateinit var freeTextCounter: EditTextCounter
    private lateinit var datePickerAdapter: DateSlotAdapter
    private lateinit var freeTextWatcher: TextWatcher

    override fun getActionButton(): StatefulActionButton = nextButton

    override fun getTitle(context: Context): String = context.getString(R.string.Appointment_Time_Header)

    override fun onDateSelected(position: Int) = preferredTimeViewModel.changeDate(position)

    override fun onToggled(position: Int, selected: Boolean) =
        timeSlotPickerViewModel.toggleSlot(position)

    /**
     * A null position means a new entry and goes to addDate. Any other index edits the entry at
     * that index, so a position of 2 calls changeDate(2, date, slots).
     */
    override fun onAppointmentSelected(position: DateIndex, date: DateMillis, selectedTimeSlots: List<Int>) =
        position.let {
            if (it == null) datePickerViewModel.addDate(
                date,
                selectedTimeSlots
            ) else datePickerViewModel.changeDate(
                it,
                date,
                selectedTimeSlots
            )
        }

    override fun bindView(view: View) {
        super.bindView(view)
        observePreferredTime()
        observeDatePickers()

        // Listeners and the watcher are attached on each bind and detached in onDetachView, so a
        // rebind does not stack duplicate callbacks.
        radioGroup.setOnCheckedChangeListener { group, checkedId -> onRadioChecked(group, checkedId) }
        freeTextWatcher =
            freeTextInput.addTextChangeCallback { preferredTimeViewModel.onFreeTextEntered(it) }
        freeTextCounter.attach(freeTextInput)
    }

    override fun onViewCreated(view: View, context: Context) {
        nextButton = view.findViewById(R.id.appointmentNextButton)
        timeSlotLayout = view.findViewById(R.id.timeSlotLayout)
        datePickerLabel = view.findViewById(R.id.tvDatePicker)
        radioGroup = view.findViewById(R.id.preferredTimeRadioGroup)
        datePickerContainer = view.findViewById(R.id.datePickerContainer)
        preferredTimeContainer = view.findViewById(R.id.preferredTimeContainer)
        freeTextOptionContainer = view.findViewById(R.id.freeTextOptionContainer)
        freeTextInput = view.findViewById(R.id.etFreeText)
        freeTextCounter = view.findViewById(R.id.counterFreeText)
        val datePickerList: RecyclerView = view.findViewById(R.id.rvDatePicker)

        nextButton.setOnClickListener { preferredTimeViewModel.confirmSelection() }
        timeSlotLayout.listener = this

        // The adapter formats each date as a relative day together with the date, using the locale
        // settings from the service locator, and reports taps and removals back to this
        // controller.
        datePickerAdapter = DateSlotAdapter(
            RelativeDateFormatter.relativeDayWithDate(TodayYesterdayTexts(context), getLocaleManager(context)),
            this,
            useDatePicker = true
        )
        datePickerList.adapter = datePickerAdapter

        // Tapping the label opens an empty date dialog; a date that was already picked is edited
        // through the DATE_CHANGE event in onDateAction instead.
        datePickerLabel.setOnClickListener { showTimeSlotDialog() }
    }

    override fun onDateRemoved(position: Int) {
        datePickerViewModel.removeDate(position)
    }

    override fun onDetachView(view: View) {
        super.onDetachView(view)
        freeTextInput.removeTextChangedListener(freeTextWatcher)
        radioGroup.setOnCheckedChangeListener(null)
        freeTextCounter.detach(freeTextInput)
    }

    /**
     * These subscriptions go to destroyViewDisposables, so their lifetime follows that container.
     */
    private fun observePreferredTime() {
        preferredTimeViewModel.state3
            .subscribe {
                applyPreferredTimeState(it)
            }.addTo(destroyViewDisposables)

        preferredTimeViewModel.events
            .subscribe { event -> onDateAction(event) }
            .addTo(destroyViewDisposables)
    }

    private fun observeDatePickers() {
        timeSlotPickerViewModel.getStateStream()
            .subscribe { onTimeSlotState(it) }
            .addTo(destroyViewDisposables)

        datePickerViewModel.getStateSubject()
            .subscribe { onDateListState(it) }
            .addTo(destroyViewDisposables)
    }

    /**
     * Exactly one container is visible for each non-initial state. Initial hides all three and
     * leaves the radio group as it is. The next button follows isValid in every state.
     */
    private fun applyPreferredTimeState(state: AppointmentState) {

        // visibility logic
        nextButton.isEnabled = state.isValid
        timeSlotLayout.setVisible(state is AppointmentState.AsapState)
        datePickerContainer.setVisible(state is AppointmentState.DatesPickedState)
        freeTextOptionContainer.setVisible(state is AppointmentState.FreeTextState)

        when (state) {
            AppointmentState.Initial -> Unit

            is AppointmentState.AsapState -> {
                // The keyboard is hidden whenever the state moves away from free text;
                // FreeTextState leaves it open.
                KeyboardUtils.hideKeyboard(freeTextInput)
                // RadioGroup.check fires the checked-change listener, so onRadioChecked then calls
                // selectType with the type that matches the state just applied.
                radioGroup.check(R.id.asapOption)
            }
            is AppointmentState.DatesPickedState -> {
                KeyboardUtils.hideKeyboard(freeTextInput)
                radioGroup.check(R.id.selectDateOption)
            }
            is AppointmentState.FreeTextState -> {
                radioGroup.check(R.id.freeTextOption)
                freeTextInput.setTextIfChanged(state.text)
            }
        }
    }

    /**
     * The layout always shows the current slot list, but the preferred-time model hears of it only
     * in the SELECTED state.
     */
    private fun onTimeSlotState(state: TimeSlotState) {
        timeSlotLayout.setSelectedTimeSlotList(state.timeSlots)
        when (state.state) {
            TimeSlotPickerViewModel.SlotState.SELECTED -> preferredTimeViewModel.onTimeSlotsSelected(
                state.timeSlots
            )
            else -> Unit
        }
    }

    /**
     * The label is shown after any add, remove or change and hidden once the limit is reached.
     * Other actions leave its visibility unchanged.
     */
    private fun onDateListState(state: DatePickerState) {
        when (state.getState()) {
            DatePickerAction.ADD_DATE,
            DatePickerAction.REMOVE_DATE,
            DatePickerAction.CHANGE_DATE -> datePickerLabel.show()
            DatePickerAction.LIMIT_REACHED -> datePickerLabel.hide()
            else -> Unit
        }
        // Only AvailableDate entries are sent on. For a list of two AvailableDate items and one
        // other entry, onDatesPicked receives two, while the adapter below still gets all three.
        // INITIAL sends nothing.
        if (state.getState() != DatePickerAction.INITIAL) preferredTimeViewModel.onDatesPicked(state.getDates().filterIsInstance<AvailableDate>())
        datePickerAdapter.setDates(state.getDates())
    }

    private fun showTimeSlotDialog() {
        val dialog = DatePickerDialogController()
        dialog.targetController = this
        dialog.showInContainer(this, preferredTimeContainer)
    }

    private fun onRadioChecked(group: RadioGroup, checkedId: Int) {
        // Callbacks whose id is not the group's current checked button are ignored, so only the
        // final selection reaches selectType.
        if (group.checkedRadioButtonId != checkedId) return

        // 0 = asap, 1 = selected dates, 2 = free text
        when (checkedId) {
            R.id.asapOption -> preferredTimeViewModel.selectType(0)
            R.id.selectDateOption -> preferredTimeViewModel.selectType(1)
            R.id.freeTextOption -> preferredTimeViewModel.selectType(2)
        }
    }

    /**
     * The payload type depends on the target: DATE_SELECTION needs an AppointmentDateSelection and
     * DATE_CHANGE a DateChangePayload. Any other type makes the cast throw ClassCastException.
     * Other targets are ignored.
     */
    private fun onDateAction(event: NavigationEvent) {
        when (event.target) {
            NavigationTarget.DATE_SELECTION -> lazyValue?.onAppointmentDateSelected(
                event.payload as AppointmentDateSelection
            )
            NavigationTarget.DATE_CHANGE -> {
                val payload = event.payload as DateChangePayload
                // The dialog is prefilled with the stored position, date and slots, so its result
                // can replace that entry instead of adding a new one.
                val dialog = DatePickerDialogController(
                    payload.position,
                    payload.date,
                    payload.timeSlots
                )
                dialog.targetController = this
                dialog.showInContainer(this, preferredTimeContainer)
            }
            else -> Unit
        }
    }

    private companion object {
        const val DELAY_MILLIS = 200L
    }
}
