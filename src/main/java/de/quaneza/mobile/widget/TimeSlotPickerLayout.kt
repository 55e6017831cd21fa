/*
 * Four tappable time-slot groups inflated into a ConstraintLayout. A tap flips the group's
 * activated flag, plays a short fade from half to full alpha, and reports the child index and new
 * state to the listener. Selection is read and written by child position. Activated flags survive
 * recreation through a Bundle that holds the superclass state and a TimeSlotSaveState array.
 */
package de.quaneza.mobile.widget

import android.animation.ValueAnimator
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import de.quaneza.mobile.R
import de.quaneza.mobile.data.appointment.TimeSlot
import kotlin.jvm.JvmOverloads

class TimeSlotPickerLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    companion object {

        const val SUPER_STATE_KEY = "super"
        const val VIEW_STATE_KEY = "view"

        /**
         * These index the saved flag array and must match the write order in onSaveInstanceState:
         * morning, noon, evening, afternoon.
         */
        const val SLOT_MORNING = 0
        const val SLOT_NOON = 1
        const val SLOT_EVENING = 2
        const val SLOT_AFTERNOON = 3

        const val HALF_ALPHA = 0.5f
        const val FULL_ALPHA = 1f

        const val ANIMATION_DURATION = 150L
    }

    private val morningView: ViewGroup
    private val noonView: ViewGroup
    private val afternoonView: ViewGroup
    private val eveningView: ViewGroup

    var listener: ToggleListener? = null

    init {
        inflate(context, R.layout.time_slot_picker_layout, this)

        // Bind views
        morningView = findViewById(R.id.llMorning)
        noonView = findViewById(R.id.llNoon)
        afternoonView = findViewById(R.id.llAfternoon)
        eveningView = findViewById(R.id.llEvening)

        // Set up click listeners
        morningView.setOnClickListener { view -> toggleSlot(view) }
        noonView.setOnClickListener { view -> toggleSlot(view) }
        afternoonView.setOnClickListener { view -> toggleSlot(view) }
        eveningView.setOnClickListener { view -> toggleSlot(view) }
    }

    private fun toggleSlot(timeSlot: View) {
        ValueAnimator.ofFloat(HALF_ALPHA, FULL_ALPHA).apply {
            duration = ANIMATION_DURATION
            addUpdateListener { animation -> timeSlot.alpha = animation.animatedValue as Float }
            start()
        }

        // The flag is flipped after the fade starts, so the listener receives the new state.
        timeSlot.isActivated = !timeSlot.isActivated
        // Reports the slot's position among this layout's children, not a SLOT constant.
        listener?.onToggled(indexOfChild(timeSlot), timeSlot.isActivated)
    }

    /**
     * Every child is checked; for example, if the first and third children are activated, the
     * result is [0, 2].
     */
    fun getSelectedTimeSlotList(): List<Int> = (0 until childCount)
        .filter { getChildAt(it).isActivated }

    fun setSelectedTimeSlotList(items: List<TimeSlot>) {
        for (i in 0 until childCount) {
            // Child i maps to the i-th TimeSlot constant, so there must be at least as many
            // constants as children.
            getChildAt(i).isActivated = items.contains(TimeSlot.values()[i])
        }
    }

    override fun onSaveInstanceState(): Parcelable = Bundle().apply {
        putParcelable(SUPER_STATE_KEY, super.onSaveInstanceState())
        putParcelable(VIEW_STATE_KEY, TimeSlotSaveState(arrayOf(
            morningView.isActivated,
            noonView.isActivated,
            eveningView.isActivated,
            afternoonView.isActivated
        )))
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // A state that is not a Bundle is ignored entirely, including the superclass state.
        if (state !is Bundle) return
        val savedState = state.getParcelable<TimeSlotSaveState?>(VIEW_STATE_KEY) ?: return

        morningView.isActivated = savedState.activatedState[SLOT_MORNING]
        noonView.isActivated = savedState.activatedState[SLOT_NOON]
        eveningView.isActivated = savedState.activatedState[SLOT_EVENING]
        afternoonView.isActivated = savedState.activatedState[SLOT_AFTERNOON]

        // The superclass receives only its own nested state, never the wrapping Bundle.
        super.onRestoreInstanceState(state.getParcelable(SUPER_STATE_KEY))
    }
}
