/*
 * Keeps up to five preferred appointment dates, each built from epoch milliseconds and time-slot
 * ordinals, and publishes every change. addDate, changeDate and removeDate edit the mutable list,
 * then emitState picks the action and pushes an immutable snapshot to a BehaviorSubject, so a new
 * subscriber gets the latest snapshot at once. getState and setState move a serializable
 * DatePickerState in and out for saving and restoring.
 */
package de.quaneza.mobile.data.appointment

import de.quaneza.mobile.data.util.LegacyView
import io.reactivex.subjects.BehaviorSubject
import java.io.Serializable
import java.util.ArrayList
import java.util.Calendar

class AppointmentDatePickerViewModel : LegacyView {

    enum class DatePickerAction {
        INITIAL,
        ADD_DATE,
        CHANGE_DATE,
        REMOVE_DATE,
        LIMIT_REACHED
    }

    class DatePickerState(
        private val state: DatePickerAction,
        private val dates: List<SealedAppointmentBase> = emptyList()
    ) : Serializable {

        fun getDates() = dates
        fun getState() = state
    }

    private var state = DatePickerAction.INITIAL

    private var dates = mutableListOf<SealedAppointmentBase>()

    private val stateSubject = BehaviorSubject.createDefault(DatePickerState(state, dates.toList()))

    /**
     * Each int in timeSlots is used as a TimeSlot ordinal, so it must lie in 0 until
     * TimeSlot.values().size or the indexing throws.
     */
    private fun buildDate(millis: Long, timeSlots: List<Int>): SealedAppointmentBase {
        val cal =
            Calendar.getInstance().apply {
                timeInMillis = millis
            }

        // convert TimeSlots to our format
        val translatedTimeSlots = ArrayList<TimeSlot>(timeSlots.size).apply {
            timeSlots.forEach {
                add(TimeSlot.values()[it])
            }
        }

        // create date with TimeSlots
        return AvailableDate(
            date = cal.time,
            timeSlots = TimeSlotRangeMapper().toSlotRanges(translatedTimeSlots)
        )
    }

    private fun emitState(newState: DatePickerAction) {
        // The limit check overrides the requested action: with four dates, adding a fifth makes
        // size 5, so LIMIT_REACHED is emitted instead of ADD_DATE, and a later removal back to
        // four emits REMOVE_DATE again.
        state = if (dates.size >= MAX_DATES) DatePickerAction.LIMIT_REACHED else newState
        stateSubject.onNext(DatePickerState(state, dates.toList()))
    }

    override fun getState(): Any {
        return DatePickerState(state, dates.toList())
    }

    override fun setState(any: Any?) {
        // The cast throws on null or on any other type, and the restored snapshot is emitted as
        // given, without re-checking the limit.
        val state = any as DatePickerState
        this.state = state.getState()
        dates = state.getDates().toMutableList()
        stateSubject.onNext(state)
    }

    override fun refresh() {}

    fun getStateSubject() = stateSubject

    fun addDate(millis: Long, timeSlots: List<Int>) {
        val newDates = dates.size + 1

        if (newDates > MAX_DATES) {
            emitState(DatePickerAction.LIMIT_REACHED)
            return
        }

        dates.add(buildDate(millis, timeSlots))
        emitState(DatePickerAction.ADD_DATE)
    }

    fun changeDate(index: Int, millis: Long, selectedTimeSlots: List<Int>) {
        // An out-of-range index is ignored with no emission; removeDate below does the same.
        if (index >= dates.size || index < 0) return
        dates[index] = buildDate(millis, selectedTimeSlots)
        emitState(DatePickerAction.CHANGE_DATE)
    }

    fun removeDate(index: Int) {
        if (index >= dates.size || index < 0) return
        dates.removeAt(index)
        emitState(DatePickerAction.REMOVE_DATE)
    }

    private companion object {

        const val MAX_DATES = 5
    }
}
