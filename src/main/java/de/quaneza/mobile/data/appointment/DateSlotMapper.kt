/*
 * Turns each AvailableDate into a SelectedDate in the same order, expanding its ranges into single
 * slots with toTimeSlots.
 */
package de.quaneza.mobile.data.appointment

class DateSlotMapper(private val slotsUseCase: TimeSlotRangeMapper) {

    fun mapDates(dates: List<AvailableDate>): List<SelectedDate> {
        return dates.map { date ->
            SelectedDate(date.date, slotsUseCase.toTimeSlots(date.timeSlots))
        }
    }
}
