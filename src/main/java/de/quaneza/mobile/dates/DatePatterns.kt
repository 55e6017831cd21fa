/*
 * Pairs one English and one German pattern per date field; every pair is equal except for the day.
 */
package de.quaneza.mobile.dates

// English and German [SimpleDateFormat] patterns, picked by [LocalizedPatterns].
internal const val weekdayPatternEn = "EEEE"
internal const val weekdayPatternDe = "EEEE"
internal const val dayPatternEn = "d"
/**
 * A dot is not a pattern letter, so it prints literally after the day number.
 */
internal const val dayPatternDe = "d."
internal const val shortMonthPatternEn = "MMM"
internal const val shortMonthPatternDe = "MMM"
internal const val longMonthPatternEn = "MMMM"
internal const val longMonthPatternDe = "MMMM"
internal const val yearPatternEn = "yyyy"
internal const val yearPatternDe = "yyyy"
