/*
 * Converts between lists of single TimeSlot values and TimeSlotRange runs. An empty list, a list
 * of maxSlots entries, or one ending in ALL_DAY stands for the whole day. toSlotRanges joins
 * neighbouring slots into ranges, toTimeSlots expands ranges back by ordinal, and normalize sorts
 * a selection and collapses a full or empty one to ALL_DAY.
 */
package de.quaneza.mobile.data.appointment

class TimeSlotRangeMapper(private val maxSlots: Int = 4) {

    // Joins runs of adjacent time slots into single ranges
    private fun mergeConsecutive(list: List<TimeSlot>): List<TimeSlotRange> {
        val groups = mutableListOf<TimeSlotRange>()
        val listSize = list.size
        var i = 0

        while (i < list.size) {
            val start = list[i]
            var j = i
            // Only neighbours in list order are compared. For example, MORNING, NOON, EVENING
            // gives one range from MORNING to NOON, because 10 equals 10, and one from EVENING to
            // EVENING, because 12 does not equal 16.
            while (i < listSize - 1 && j < listSize) {
                if (list[i].second == list[j + 1].first) {
                    i++
                    j++
                } else {
                    break
                }
            }

            val end = list[j]
            groups.add(TimeSlotRange(start, end))
            i++
        }
        return groups
    }

    fun toSlotRanges(timeSlots: List<TimeSlot>): List<TimeSlotRange> {
        // With the default maxSlots of 4, a list of four slots counts as a full day and becomes
        // ALL_DAY.
        return if (timeSlots.size != maxSlots
                        && timeSlots.isNotEmpty()
                        && timeSlots.last() != TimeSlot.ALL_DAY) {
            if (timeSlots.size == 1) {
                listOf(TimeSlotRange(timeSlots.last(), timeSlots.last()))
            } else {
                mergeConsecutive(timeSlots)
            }
        } else {
            listOf(TimeSlotRange(TimeSlot.ALL_DAY, TimeSlot.ALL_DAY))
        }
    }

    fun toTimeSlots(slots: List<TimeSlotRange>): List<TimeSlot> {
        return if (slots.size == maxSlots
                || slots.isEmpty()
                || slots.last().start == TimeSlot.ALL_DAY) {
            listOf(TimeSlot.ALL_DAY)
        } else {
            val result = mutableSetOf<TimeSlot>()

            slots.forEach {
                val startIndex = it.start.ordinal
                val endIndex = it.end.ordinal

                // A range whose start ordinal is after its end adds nothing. The linked set drops
                // slots repeated by overlapping ranges and keeps them in first-seen order.
                if (startIndex <= endIndex) {
                    for (i in startIndex..endIndex) {
                        result.add(TimeSlot.values()[i])
                    }
                }
            }
            result.toList()
        }
    }

    fun normalize(timeSlots: List<TimeSlot>): List<TimeSlot> {
        // sorted follows enum ordinal order, so the result is in day order with ALL_DAY last.
        return (if (timeSlots.size == maxSlots || timeSlots.isEmpty()) {
            listOf(TimeSlot.ALL_DAY)
        } else {
            timeSlots
        }).sorted()
    }
}
