/*
 * Feeds a RecyclerView with appointment entries: dated entries, undated slot groups and free-text
 * items. The view type comes from the item's class, and for dated entries also from the
 * useDatePicker flag, which picks between two layouts that share one holder class. Holders find
 * their child views lazily and draw slot labels through Flow.setSlots. Clicks on a dated entry and
 * on its remove icon go to the optional listener as adapter positions.
 */
package de.quaneza.mobile.appointment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.helper.widget.Flow
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import de.quaneza.mobile.data.appointment.AvailableDate
import de.quaneza.mobile.data.appointment.SealedAppointmentBase
import de.quaneza.mobile.data.appointment.TextAppointmentItem
import de.quaneza.mobile.data.appointment.UndatedSlots
import de.quaneza.mobile.dates.DateFormatter
import kotlin.LazyThreadSafetyMode

class DateSlotAdapter(
    private val dateFormatter: DateFormatter,
    private val listener: AppointmentDateListener? = null,
    private val useDatePicker: Boolean
) : RecyclerView.Adapter<DateSlotAdapter.BaseDateViewHolder>() {

    /**
     * The adapter keeps its own list, whose contents are replaced on each setDates call.
     */
    private val items: MutableList<SealedAppointmentBase> = mutableListOf()

    companion object {
        private const val TYPE_DATE_PICKER = 0
        private const val TYPE_SUMMARY_PICKER = 1
        private const val TYPE_SUMMARY_SLOTS = 2
        private const val TYPE_FREE_TEXT = 3
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseDateViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_DATE_PICKER -> {
                val view = inflater.inflate(R.layout.appointment_date_picker_item, parent, false)
                DatePickerViewHolder(view)
            }
            TYPE_SUMMARY_PICKER -> {
                val view = inflater.inflate(R.layout.appointment_summary_date_picker_item, parent, false)
                DatePickerViewHolder(view)
            }
            TYPE_FREE_TEXT -> {
                val view = inflater.inflate(R.layout.appointment_summary_date_free_text_item, parent, false)
                FreeTextViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.appointment_summary_slots_item, parent, false)
                SlotsViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: BaseDateViewHolder, position: Int) {
        holder.bind(items[position])
    }

    fun setDates(newDates: List<SealedAppointmentBase>) {
        val oldSize = items.size
        val newSize = newDates.size
        // Only the old list with one item appended reports that item as inserted
        val appendedOne = newSize == oldSize + 1 && newDates.subList(0, oldSize) == items
        items.clear()
        items.addAll(newDates)
        if (appendedOne) {
            notifyItemInserted(newSize - 1)
        } else {
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Any SealedAppointmentBase that is not one of these three classes throws here, before a
     * holder is created.
     */
    override fun getItemViewType(position: Int) =
        when (items[position]) {
            is AvailableDate -> if (useDatePicker) TYPE_DATE_PICKER else TYPE_SUMMARY_PICKER
            is UndatedSlots -> TYPE_SUMMARY_SLOTS
            is TextAppointmentItem -> TYPE_FREE_TEXT
            else -> throw IllegalArgumentException("Type not defined.")
        }


    abstract inner class BaseDateViewHolder(containerView: View) : RecyclerView.ViewHolder(containerView) {

        /**
         * The lookups run once, on first access, without synchronisation. removeIcon and dateText
         * are nullable for layouts that lack those views.
         */
        protected val removeIcon: ImageView? by lazy(LazyThreadSafetyMode.NONE) { containerView.findViewById<ImageView>(R.id.ivRemove) }
        protected val dateText: TextView? by lazy(LazyThreadSafetyMode.NONE) { containerView.findViewById<TextView>(R.id.tvDate) }
        protected val flowSlots: Flow by lazy(LazyThreadSafetyMode.NONE) { containerView.findViewById<Flow>(R.id.flowSlots) }

        abstract fun bind(dateItem: SealedAppointmentBase)
    }

    inner class SlotsViewHolder(view: View) : BaseDateViewHolder(view) {

        override fun bind(dateItem: SealedAppointmentBase) {
            // An item of any other class is skipped silently, and the views keep whatever they
            // showed before.
            if (dateItem !is UndatedSlots) return
            flowSlots.setSlots(dateItem.timeSlots)
        }
    }

    inner class DatePickerViewHolder(view: View) : BaseDateViewHolder(view) {

        init {
            // When the layout has no remove icon, only the whole-item click is wired.
            removeIcon?.setOnClickListener(this::onRemoveClicked)
            view.setOnClickListener(this::onItemClicked)
        }

        private fun onRemoveClicked(view: View?) {
            // The position is read at click time, so it follows later inserts and removals. It may
            // be RecyclerView.NO_POSITION while a layout change is pending.
            listener?.onDateRemoved(adapterPosition)
        }

        private fun onItemClicked(view: View?) {
            listener?.onDateSelected(adapterPosition)
        }

        override fun bind(dateItem: SealedAppointmentBase) {
            if (dateItem !is AvailableDate) return
            // The date text is set only when the layout has a tvDate view.
            dateText?.text = dateFormatter.format(dateItem.date)
            flowSlots.setSlots(dateItem.timeSlots)
        }
    }

    inner class FreeTextViewHolder(view: View) : BaseDateViewHolder(view) {

        override fun bind(dateItem: SealedAppointmentBase) {
            if (dateItem !is TextAppointmentItem) return
            // Free-text items reuse the tvDate view for their text and never touch flowSlots.
            dateText?.text = dateItem.text
        }
    }
}
