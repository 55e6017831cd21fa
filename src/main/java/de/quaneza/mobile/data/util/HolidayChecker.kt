/*
 * Treats a date as a holiday when its day, month and year, read in the device's default time zone,
 * appear in a fixed list of strings. isDayType formats the date as dd.MM.yyyy and looks it up in
 * the set, so the time of day is ignored and dates outside the listed years are never holidays.
 * DayTypeChecker.checkDate wraps this check in a Single.
 */
package de.quaneza.mobile.data.util

import androidx.annotation.VisibleForTesting
import java.util.Calendar
import java.util.Date

/**
 * Encapsulate the logic to check whether a date is a
 * holiday or not.
 */
@VisibleForTesting
internal class HolidayChecker : DayTypeChecker() {

  /**
   * Entries must keep the exact zero-padded dd.MM.yyyy form because lookup is by string equality;
   * the list runs from 03.10.2021 to 26.12.2031, and the set is built on first use.
   */
  private val holidays: Set<String> by lazy {
    setOf(
      "03.10.2021",
      "25.12.2021",
      "26.12.2021",
      "01.01.2022",
      "15.04.2022",
      "17.04.2022",
      "18.04.2022",
      "01.05.2022",
      "26.05.2022",
      "05.06.2022",
      "06.06.2022",
      "03.10.2022",
      "25.12.2022",
      "26.12.2022",
      "01.01.2023",
      "07.04.2023",
      "09.04.2023",
      "10.04.2023",
      "01.05.2023",
      "18.05.2023",
      "28.05.2023",
      "29.05.2023",
      "03.10.2023",
      "25.12.2023",
      "26.12.2023",
      "01.01.2024",
      "29.03.2024",
      "31.03.2024",
      "01.04.2024",
      "01.05.2024",
      "09.05.2024",
      "19.05.2024",
      "20.05.2024",
      "03.10.2024",
      "25.12.2024",
      "26.12.2024",
      "01.01.2025",
      "18.04.2025",
      "20.04.2025",
      "21.04.2025",
      "01.05.2025",
      "29.05.2025",
      "08.06.2025",
      "09.06.2025",
      "03.10.2025",
      "25.12.2025",
      "26.12.2025",
      "01.01.2026",
      "03.04.2026",
      "05.04.2026",
      "06.04.2026",
      "01.05.2026",
      "14.05.2026",
      "24.05.2026",
      "25.05.2026",
      "03.10.2026",
      "25.12.2026",
      "26.12.2026",
      "01.01.2027",
      "26.03.2027",
      "28.03.2027",
      "29.03.2027",
      "01.05.2027",
      "06.05.2027",
      "16.05.2027",
      "17.05.2027",
      "03.10.2027",
      "25.12.2027",
      "26.12.2027",
      "01.01.2028",
      "14.04.2028",
      "16.04.2028",
      "17.04.2028",
      "01.05.2028",
      "25.05.2028",
      "04.06.2028",
      "05.06.2028",
      "03.10.2028",
      "25.12.2028",
      "26.12.2028",
      "01.01.2029",
      "30.03.2029",
      "01.04.2029",
      "02.04.2029",
      "01.05.2029",
      "10.05.2029",
      "20.05.2029",
      "21.05.2029",
      "03.10.2029",
      "25.12.2029",
      "26.12.2029",
      "01.01.2030",
      "19.04.2030",
      "21.04.2030",
      "22.04.2030",
      "01.05.2030",
      "30.05.2030",
      "09.06.2030",
      "10.06.2030",
      "03.10.2030",
      "25.12.2030",
      "26.12.2030",
      "01.01.2031",
      "11.04.2031",
      "13.04.2031",
      "14.04.2031",
      "01.05.2031",
      "22.05.2031",
      "01.06.2031",
      "02.06.2031",
      "03.10.2031",
      "25.12.2031",
      "26.12.2031",
    )
  }

  override fun isDayType(date: Date): Boolean {
    // Calendar.getInstance uses the default time zone, so a Date near midnight can land on a
    // different day, and so a different entry, depending on the device.
    val calendar = Calendar.getInstance()
    calendar.time = date
    val year = calendar.get(Calendar.YEAR)
    val month = calendar.get(Calendar.MONTH)
    val day = calendar.get(Calendar.DAY_OF_MONTH)
      .toString().padStart(2, '0')
    // Calendar.MONTH is zero-based, so +1 turns January's 0 into "01"; for example, 5 April 2026
    // becomes "05.04.2026".
    val monthStr = (month + 1).toString().padStart(2, '0')
    return holidays.contains("$day.$monthStr.$year")
  }
}
