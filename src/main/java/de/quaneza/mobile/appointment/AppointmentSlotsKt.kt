/*
 * Shows a list of time slot ranges as text labels that a ConstraintLayout Flow arranges. Each
 * range becomes a TextView placed in the Flow's parent, and the Flow's referenced ids are then
 * pointed at those views. Labels are read from a string array that holds a start entry and an end
 * entry for each TimeSlot; ALL_DAY uses one fixed text instead. The parent's TextViews are rebuilt
 * only when their texts differ from the new labels.
 */
package de.quaneza.mobile.appointment

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.helper.widget.Flow
import de.quaneza.mobile.R
import de.quaneza.mobile.data.appointment.TimeSlot
import de.quaneza.mobile.data.appointment.TimeSlotRange

fun Flow.setSlots(list: List<TimeSlotRange>) = fillSlots(this, list)

private fun fillSlots(flow: Flow, list: List<TimeSlotRange>) {
    val context = flow.context
    // A range that starts at ALL_DAY ignores its end. Any other range gives "start - end" followed
    // by the postfix string.
    val slots = list.map { if (it.start == TimeSlot.ALL_DAY) context.getString(R.string.Appointment_PreferredTime_Date_SlotDesc) else String.format("%s - %s%s", slotStartLabel(context, it.start), slotEndLabel(context, it.end), context.getString(R.string.Appointment_PreferredTime_Slot_Postfix)) }
    val container = flow.parent as ViewGroup
    // This collects the text of every TextView child of the parent, not only the ones added here,
    // in child order. The early return below therefore needs the same texts in the same order.
    val existingTexts = mutableListOf<String>()
    repeat(container.childCount) {
        val child = container.getChildAt(it)
        if (child is TextView) existingTexts.add(child.text.toString())
    }
    if (existingTexts == slots) return // Already showing the same slots
    val referencedIds = IntArray(slots.size)
    // The loop walks backwards so that removing a child does not shift the indices still to be
    // visited. It removes every TextView in the parent.
    for (i in container.childCount - 1 downTo 0) {
        val child = container.getChildAt(i)
        if (child is TextView) container.removeViewAt(i)
    }
    slots.forEachIndexed { index, s ->
        val textView = LayoutInflater.from(context).inflate(R.layout.appointment_date_slot_item, container, false) as TextView
        // Each added view gets a fresh generated id, so the Flow can list it in referencedIds
        // alongside the other new labels.
        textView.id = View.generateViewId()
        textView.text = s
        referencedIds[index] = textView.id
        container.addView(textView)
    }
    flow.referencedIds = referencedIds
}

private fun slotStartLabel(context: Context, slot: TimeSlot): String {
    val timeSlots = context.resources.getStringArray(R.array.Appointment_TimeSlot)
    // Labels are stored in pairs by ordinal. A slot with ordinal 2 reads its start at index 4
    // here, and slotEndLabel reads its end at index 5.
    return timeSlots[slot.ordinal * 2]
}

private fun slotEndLabel(context: Context, slot: TimeSlot): String {
    val timeSlots = context.resources.getStringArray(R.array.Appointment_TimeSlot)
    return timeSlots[(slot.ordinal * 2) + 1]
}
