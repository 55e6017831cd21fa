/*
 * Drives an appointment date and time-slot picker whose current screen state lives in a
 * BehaviorSubject. loadStartAndEnd fetches the bookable date range and emits a first Show state.
 * loadWorkingDay checks a picked date's day type, and selectTimeSlots replaces the chosen slots;
 * both re-emit Show, so they expect the current state to already be Show. saveSelection turns the
 * current Show into Saved, with the slots stored as ordinals. getState and setState let a
 * LegacyView host store and restore that state.
 */
package de.quaneza.mobile.data.appointment

import de.quaneza.mobile.data.util.DayTypeResolver
import de.quaneza.mobile.data.util.DayTypeResolver.DayType
import de.quaneza.mobile.data.util.DayTypeResolver.DayType.Workday as WORKDAY
import de.quaneza.mobile.data.util.LegacyView
import java.io.Serializable
import java.util.Calendar
import java.util.Date
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.disposables.Disposable

class AppointmentCalendarViewModel(
    private val dateToChangePos: Int? = null,
    private val selectedDateMillis: Long,
    private val selectedTimeSlots: MutableList<TimeSlot>,
    private val workingDayUseCase: DayTypeResolver,
    private val startAndEndUseCase: AvailableDaysProvider,
    private val today: Calendar
) : LegacyView {

    private val state = BehaviorSubject.create<State>()
    /**
     * Both loads share this one handle, so starting either load cancels a pending run of the
     * other.
     */
    private var dateSubscription: Disposable? = null

    /**
     * Only cancels a pending load; the last emitted state is kept.
     */
    override fun refresh() {
        dateSubscription?.dispose()
    }

    override fun getState(): Any? {
        return state.value
    }

    override fun setState(state: Any?) {
        // A null argument is ignored and leaves the current state unchanged.
        val newState = state as State? ?: return
        this.state.onNext(newState)
    }

    fun getStateObservable(): Observable<State> {
        return state
    }

    fun loadStartAndEnd() {
        dateSubscription?.dispose()
        dateSubscription = startAndEndUseCase
            .getAvailableDays(today)
            .subscribe(::onStartAndEndLoaded)
    }

    fun loadWorkingDay(date: Date) {
        dateSubscription?.dispose()
        dateSubscription = workingDayUseCase
            .getDayType(date)
            .subscribe { dayType -> onWorkingDayLoaded(date, dayType) }
    }

    /**
     * Does nothing when no state has been emitted yet; for example, slots at indices 0 and 2 are
     * saved as [0, 2].
     */
    fun saveSelection() {
        (state.value as State.Show?)?.let { showState ->
            state.onNext(
                State.Saved(
                    selectedDate = showState.selectedMillis,
                    timeSlots = showState.timeSlots.map { it.ordinal },
                    dateToChangePos = showState.dateToChangePos
                )
            )
        }
    }

    fun selectTimeSlots(selected: List<Int>) {
        selectedTimeSlots.clear()
        // Each int is an index into TimeSlot.values(), so 2 maps back to the third slot; an index
        // out of range throws.
        selectedTimeSlots.addAll(selected.map {
            TimeSlot.values()[it]
        })
        (state.value as State.Show).run {
            // Always re-emits WORKDAY, whatever day type the previous Show carried.
            emitShow(startMillis, endMillis, WORKDAY, selectedMillis, selectedTimeSlots, dateToChangePos)
        }
    }

    private fun onStartAndEndLoaded(availableDay: AvailableDaysProvider.AvailableDay) {
        // keep the selected date unless it is before the first available day
        val autoSelected = if (selectedDateMillis >= availableDay.startDate.timeInMillis) {
            selectedDateMillis
        } else {
            availableDay.startDate.timeInMillis
        }

        // optimistically emit date for autoSelected
        state.onNext(State.Show(availableDay.startDate.timeInMillis,
            availableDay.endDate.timeInMillis,
            WORKDAY,
            autoSelected,
            selectedTimeSlots,
            dateToChangePos))
    }

    private fun onWorkingDayLoaded(date: Date, dayType: DayType) {
        // A workday moves the selection to the picked date, while any other day type keeps the old
        // selection and only replaces the day type.
        if (dayType == WORKDAY) {
            // re-emit last observed state with new day selection
            (state.value as State.Show).run {
                emitShow(startMillis, endMillis, WORKDAY, date.time, timeSlots, dateToChangePos)
            }
        } else {
            // on no workday, re-emit last properties with day type
            (state.value as State.Show).run {
                emitShow(startMillis,
                    endMillis,
                    dayType,
                    selectedMillis,
                    timeSlots,
                    dateToChangePos)
            }
        }
    }

    private fun emitShow(
        startMillis: Long,
        endMillis: Long,
        dayType: DayType,
        selectedMillis: Long,
        timeSlots: List<TimeSlot>,
        dateToChangePos: Int?
    ) {
        state.onNext(State.Show(startMillis,
            endMillis,
            dayType,
            selectedMillis,
            timeSlots,
            dateToChangePos))
    }

    /**
     * Serializable so the value returned by getState can be persisted and passed back to setState.
     */
    sealed class State : Serializable {
        class Show(
            val startMillis: Long,
            val endMillis: Long,
            val dayType: DayType,
            val selectedMillis: Long,
            val timeSlots: List<TimeSlot>,
            val dateToChangePos: Int?
        ) : State()

        class Saved(
            val selectedDate: Long,
            val timeSlots: List<Int>,
            val dateToChangePos: Int?
        ) : State()
    }

    companion object {
        fun create(dateToChangePos: Int?,
                   selectedDateMillis: Long?,
                   timeSlots: List<TimeSlot>?,
                   workingDayUseCase: DayTypeResolver,
                   startAndEndUseCase: AvailableDaysProvider,
                   cal: Calendar = Calendar.getInstance()
        ): AppointmentCalendarViewModel {
            // A missing date falls back to the calendar's current time, and the slot list is
            // copied into a fresh mutable list.
            return AppointmentCalendarViewModel(dateToChangePos,
                selectedDateMillis ?: cal.timeInMillis,
                timeSlots?.toMutableList() ?: mutableListOf(),
                workingDayUseCase,
                startAndEndUseCase,
                cal)
        }
    }
}
