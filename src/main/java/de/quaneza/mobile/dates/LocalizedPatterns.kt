/*
 * Maps each date field to its pattern for one language code fixed at construction, choosing
 * between the English and German constants.
 */
package de.quaneza.mobile.dates

/**
 * Helper class to provide [SimpleDateFormat] patterns determined via language code.
 */
class LocalizedPatterns(private val languageCode: String) {
    /**
     * The compare is exact and case-sensitive, so DE or de-AT get English.
     */
    private fun pick(en: String, de: String) = if (languageCode == "de") de else en

    fun weekdayPattern() = pick(weekdayPatternEn, weekdayPatternDe)

    fun dayPattern() = pick(dayPatternEn, dayPatternDe)

    fun shortMonthPattern() = pick(shortMonthPatternEn, shortMonthPatternDe)

    fun longMonthPattern() = pick(longMonthPatternEn, longMonthPatternDe)

    fun yearPattern() = pick(yearPatternEn, yearPatternDe)
}
