/*
 * Shows a bottom sheet with a month wheel and a year wheel, limited to the span from minDate to
 * maxDate, and reports the chosen month through OnDateSetListener. The year wheel holds real year
 * numbers, while the month wheel holds positions into a label list that changes with the year.
 * Each year change goes through updateMonths, which picks one of four setMonths* helpers to trim
 * that list at the first and last year. The Done button maps the chosen label back to a Calendar
 * month and builds a Calendar for the first day of that month.
 */
package de.quaneza.mobile.widget.monthpicker

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.NumberPicker
import de.quaneza.mobile.R
import de.quaneza.mobile.widget.TrackedBottomSheetDialog
import java.text.DateFormatSymbols
import java.util.Calendar

class MonthYearPickerDialog(
    private val minDate: Calendar,
    private val maxDate: Calendar,
    private val currentValue: Calendar,
    private val resetTo: Calendar,
    context: Context,
    listener: OnDateSetListener
) : TrackedBottomSheetDialog(context) {

    private val doneButton: View
    private val resetButton: View
    private val monthPicker: NumberPicker
    private val yearPicker: NumberPicker
    private val monthNames: Array<String>
    private val years: IntArray

    init {
        val view = LayoutInflater.from(context).inflate(
            R.layout.month_year_picker,
            null, false
        )
        doneButton = view.findViewById(R.id.pickerDone)
        resetButton = view.findViewById(R.id.pickerReset)
        monthPicker = view.findViewById(R.id.pickerMonth)
        yearPicker = view.findViewById(R.id.pickerYear)

        // Saving is turned off so that state the pickers restore on their own cannot overwrite the
        // values this constructor sets.
        monthPicker.setSaveFromParentEnabled(false)
        yearPicker.setSaveFromParentEnabled(false)
        monthPicker.setSaveEnabled(false)
        yearPicker.setSaveEnabled(false)

        yearPicker.wrapSelectorWheel = false
        monthPicker.wrapSelectorWheel = false

        monthNames = DateFormatSymbols().months
        // Only the first and last entries are read, in updateMonths, to tell whether a year is the
        // lower or upper bound.
        years = (minDate.get(Calendar.YEAR)..maxDate.get(Calendar.YEAR)).toList().toIntArray()

        yearPicker.minValue = minDate.get(Calendar.YEAR)
        yearPicker.maxValue = maxDate.get(Calendar.YEAR)

        yearPicker.setOnValueChangedListener { _, _, newVal ->
            updateMonths(newVal)
        }

        setYear(currentValue.get(Calendar.YEAR))
        // The wheel value is a position in the current label list, not a Calendar month, so it is
        // found by looking up the month's name.
        monthPicker.value = monthPicker.displayedValues.indexOf(monthNames[currentValue.get(Calendar.MONTH)])

        resetButton.setOnClickListener {
            setYear(resetTo.get(Calendar.YEAR))
            monthPicker.value = monthPicker.displayedValues.indexOf(monthNames[resetTo.get(Calendar.MONTH)])
        }

        doneButton.setOnClickListener { v ->
            val c = Calendar.getInstance()
            // Day 1 is set before the month, so a later day such as the 31st cannot roll the date
            // into the next month. Time-of-day fields keep the current time.
            c.set(Calendar.DAY_OF_MONTH, 1)
            // Turns the wheel position back into a Calendar month index. For example, if the
            // labels start at March, position 1 becomes April (index 3).
            val month = monthNames.indexOf(monthPicker.displayedValues[monthPicker.value])
            val year = yearPicker.value
            c.set(Calendar.MONTH, month)
            c.set(Calendar.YEAR, year)
            listener.onDateSet(c)
            dismiss()
        }

        setContentView(view)
    }

    private fun setAllMonths() {
        // The labels are cleared first so that an older, shorter array is not read while the min
        // and max values change.
        monthPicker.displayedValues = null
        monthPicker.minValue = 0
        monthPicker.maxValue = monthNames.size - 1
        monthPicker.displayedValues = monthNames
    }

    private fun setMonthsInRange() {
        monthPicker.displayedValues = null
        val monthStart = minDate.get(Calendar.MONTH)
        val monthEnd = maxDate.get(Calendar.MONTH)
        monthPicker.minValue = 0
        // Used when minDate and maxDate fall in the same year. For example, March (2) to October
        // (9) gives maxValue 7 and eight labels.
        monthPicker.maxValue = monthEnd - monthStart
        monthPicker.displayedValues = monthNames.slice(monthStart..monthEnd).toTypedArray()
    }

    private fun setMonthsUpTo() {
        monthPicker.displayedValues = null
        val monthEnd = maxDate.get(Calendar.MONTH)
        monthPicker.maxValue = monthEnd
        monthPicker.minValue = 0
        monthPicker.displayedValues = monthNames.slice(0..monthEnd).toTypedArray()
    }

    private fun setMonthsFrom() {
        monthPicker.displayedValues = null
        val monthStart = minDate.get(Calendar.MONTH)
        monthPicker.minValue = 0
        // Only the months from minDate's month onward are offered. Position 0 is that month.
        monthPicker.maxValue = monthNames.size - 1 - monthStart
        monthPicker.displayedValues = monthNames.slice(monthStart until monthNames.size).toTypedArray()
    }

    private fun updateMonths(year: Int) {
        when {
            // A span of a single year must be checked first, because that year is both the first
            // and the last entry.
            year == years.last() && year == years[0] -> setMonthsInRange()
            year == years.last() -> setMonthsUpTo()
            year == years[0] -> setMonthsFrom()
            else -> setAllMonths()
        }
    }

    private fun setYear(year: Int) {
        yearPicker.value = year
        updateMonths(year)
    }

    /**
     * A fun interface, so a lambda can be passed as the listener.
     */
    fun interface OnDateSetListener {
        fun onDateSet(calendar: Calendar)
    }

}
