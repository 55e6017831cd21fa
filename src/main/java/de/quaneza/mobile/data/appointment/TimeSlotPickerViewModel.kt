/*
 * Keeps the chosen time slots and publishes each change as a TimeSlotState on a BehaviorSubject,
 * so a new subscriber gets the latest state at once. getState and setState snapshot and restore
 * the selection through LegacyView. toggleSlot flips one slot, chosen by its TimeSlot ordinal.
 */
package de.quaneza.mobile.data.appointment

import de.quaneza.mobile.data.util.LegacyView
import java.io.Serializable
import io.reactivex.subjects.BehaviorSubject

class TimeSlotPickerViewModel : LegacyView {

    private val stateSubject = BehaviorSubject.createDefault(TimeSlotState(SlotState.INITIAL, emptyList()))

    class TimeSlotState(
            val state: SlotState,
            val timeSlots: List<TimeSlot>
    ) : Serializable

    /**
     * toList copies the selection, so later toggles do not change this snapshot.
     */
    override fun getState(): Any? = TimeSlotState(currentState, selectedTimeSlots.toList())
    override fun setState(state: Any?) {
            state as TimeSlotState
            currentState = state.state
            selectedTimeSlots = state.timeSlots.toMutableList()
            stateSubject.onNext(state)
        }

    private var currentState: SlotState = SlotState.INITIAL

    enum class SlotState {
        INITIAL, SELECTED
    }

    private var selectedTimeSlots: MutableList<TimeSlot> = mutableListOf()

    fun getStateStream() = stateSubject

    fun toggleSlot(index: Int) {
        // index is a TimeSlot ordinal from 0 to 4; any other value throws
        // ArrayIndexOutOfBoundsException.
        val item = TimeSlot.values()[index]
        if (selectedTimeSlots.contains(item)) {
            selectedTimeSlots.remove(item)
        } else {
            selectedTimeSlots.add(item)
        }

        // The state becomes SELECTED after any toggle, even one that empties the selection.
        currentState = SlotState.SELECTED
        stateSubject.onNext(TimeSlotState(currentState, selectedTimeSlots))
    }

    override fun refresh() {
    }
}
