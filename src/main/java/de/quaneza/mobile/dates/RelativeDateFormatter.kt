package de.quaneza.mobile.dates

import android.content.Context
import android.text.format.DateFormat
import androidx.annotation.VisibleForTesting
import de.quaneza.mobile.pin2.LanguageSettings
import de.quaneza.mobile.dates.DateRule.Visibility
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Builds up a [SimpleDateFormat] pattern from its rules to format partial dates
 * (i.e. month and year, day of the month etc).
 */
class RelativeDateFormatter private constructor(
    private val languageProvider: LanguageSettings,
    private val rules: List<DateRule>
) : DateFormatter {

    /** Holder for the date patterns, based on the current language. */
    private val patterns = LocalizedPatterns(languageProvider.language)

    /**
     * Only for language "de". Adds a dot to short names that are shorter than the full name and
     * lack one, so "Sep" becomes "Sep.". "Mai" equals the full name and stays unchanged. The
     * trailing empty array entry also stays unchanged.
     */
    private fun shortenGermanMonths(symbols: DateFormatSymbols): DateFormatSymbols {
        // German abbreviated month names get a trailing dot:
        if (languageProvider.language == "de") {
            val shortMonths = symbols.shortMonths
            val months = symbols.months
            shortMonths.forEachIndexed { index, month ->
                if (!month.endsWith(".") && months[index].length > month.length) {
                    shortMonths[index] = "${shortMonths[index]}."
                }
            }

            // The shortMonths getter returns a copy, so without this set the added dots are lost.
            symbols.shortMonths = shortMonths
        }

        return symbols
    }

    /**
     * Joins the patterns of the matching rules. For day, short month and year in German: "d. "
     * then "d. MMM " then "d. MMM yyyy".
     */
    private fun buildPattern(date: Date, calendar: Calendar): String {
        val pattern = StringBuilder()

        // Every rule's matches runs here, hidden ones included. The order is the builder's list
        // order, not the call order.
        val matchedRules = rules.filter { it.matches(date, calendar) }
        val count = matchedRules.count()

        matchedRules.forEachIndexed { index, rule ->
            val formatPattern = rule.format(date, calendar, patterns)
            val prefix = if (index > 0) rule.prefix() else ""
            // The last rule gets no suffix, so the pattern has no trailing separator.
            val suffix = if (index < count - 1) rule.suffix() else ""
            when {
                count > 1 -> {
                    // The previous suffix already ends the pattern with a space, so the prefix is
                    // skipped and no double space appears.
                    if (index == 0 || pattern.last() != ' ') {
                        pattern.append(prefix)
                    }
                    pattern.append(formatPattern)
                    pattern.append(suffix)
                }
                else -> pattern.append(formatPattern)
            }
        }
        return pattern.toString()
    }

    /**
     * Format a date using the pattern determined by the parameters of the class.
     */
    override fun format(date: Date, currCal: Calendar): String {
        val pattern = buildPattern(date, currCal)
        // Patterns are chosen by the app language, but month and weekday names come from the
        // device locale. The dateFormatSymbols getter also returns a copy, which is why the
        // changed symbols are set back on dateFmt.
        val dateFmt = SimpleDateFormat(pattern, Locale.getDefault())

        // Mark the abbreviated German month texts in the output with a dot.
        dateFmt.dateFormatSymbols = shortenGermanMonths(dateFmt.dateFormatSymbols)
        val skeleton = dateFmt.format(date)
        val contextualText = StringBuilder()
        // The texts of matching ContextualDateFormat rules are placed in front of the formatted
        // date, in rule order.
        rules.filterIsInstance<ContextualDateFormat>()
            .filter { it.matches(date, currCal) }
            .forEach { contextualText.append(it.lastText) }
        // trim removes the spaces left at either end, for example when the formatted date is
        // empty.
        return contextualText.append(skeleton).trim().toString()
    }

    /**
     * Builder for [RelativeDateFormatter].
     */
    @VisibleForTesting
    class Builder {

        /**
         * One slot per kind of rule. Calling the same with-method again replaces the earlier rule.
         */
        private var relativeDayRule: DateRule? = null
        private var timeRule: DateRule? = null
        private var dayRule: DateRule? = null
        private var monthRule: DateRule? = null
        private var yearRule: DateRule? = null

        /**
         * Builds the [DateFormatter] based on the defined rules.
         *
         * @param localeProvider Provider for the current language and locale.
         */
        fun build(localeProvider: LanguageSettings): DateFormatter {
            // listOfNotNull drops unset rules. This order fixes the output order: relative day,
            // time, day, month, year.
            return RelativeDateFormatter(localeProvider, listOfNotNull(
                relativeDayRule,
                timeRule,
                dayRule,
                monthRule,
                yearRule,
            ))
        }

        /**
         * Display a relative day based on the given text provider (i.e. Today, Yesterday).
         */
        fun withRelativeDay(
            c: Visibility,
            textsProvider: DayTexts,
            strict: Boolean
        ) = apply {
            relativeDayRule = ContextualDateFormat(c, textsProvider, strict)
        }

        /**
         * Add the day of the month rule. Display the day of the month in the output.
         */
        fun withDay(c: Visibility) = apply {
            dayRule = DayRule(c)
        }

        /**
         * Add the time part rule. The time rule changes how the hours are displayed based on the
         * current phone settings.
         */
        fun withTime(context: Context, c: Visibility) = apply {
            // With HIDE no time rule is added, and a rule from an earlier withTime call is kept.
            if (c != Visibility.HIDE) {
                // "Hm" asks for a 24-hour skeleton and "hm" for a 12-hour one.
                // getBestDateTimePattern turns the skeleton into a pattern for the locale, for
                // example "h:mm a" in US English.
                val pattern = if (DateFormat.is24HourFormat(context)) "Hm" else "hm"
                timeRule = TimeRule(
                    c,
                    DateFormat.getBestDateTimePattern(Locale.getDefault(), pattern),
                )
            }
        }

        /**
         * Add the month part rule. The rule should be localized via the current language.
         */
        fun withMonth(c: Visibility) = apply {
            monthRule = MonthRule(c)
        }

        /**
         * Add the year part rule.
         */
        fun withYear(c: Visibility) = apply {
            yearRule = YearAwareDateFormat(c)
        }
    }

    /**
     * Static references to different sets of rules for common use-cases. Use this instead of the
     * [Builder] class.
     */
    companion object Factory {

        /**
         * Instantiate a new short date formatter which will show the month and year (e.g `Sep 2017`).
         */
        fun shortMonthYear(
            languageProvider: LanguageSettings
        ) = Builder().withMonth(Visibility.SHOW_ABBREVIATED).withYear(Visibility.SHOW_ALWAYS).build(languageProvider)

        /**
         * Instantiate a new short date formatter which will show the day of the month, the short month
         * and the year.
         */
        fun dayShortMonthYear(
            languageProvider: LanguageSettings
        ) = Builder()
            .withDay(Visibility.SHOW_ALWAYS)
            .withMonth(Visibility.SHOW_ABBREVIATED)
            .withYear(Visibility.SHOW_ALWAYS).build(languageProvider)

        /**
         * Instantiate a [DateFormatter] which will show the day of the month and the short month.
         * The format is not guaranteed to be same across languages.
         */
        fun dayAndShortMonth(languageProvider: LanguageSettings) = Builder()
            .withDay(Visibility.SHOW_FULL)
            .withMonth(Visibility.SHOW_ABBREVIATED).build(languageProvider)

        /**
         * Instantiate a [DateFormatter] which will show the day, the short month and the year.
         * The format is not guaranteed to be same across languages.
         */
        fun dayShortMonthFullYear(languageProvider: LanguageSettings) = Builder()
            .withDay(Visibility.SHOW_ALWAYS)
            .withMonth(Visibility.SHOW_ABBREVIATED)
            .withYear(Visibility.SHOW_FULL)
            .build(languageProvider)

        /**
         * Instantiate a new full date formatter which will show the month and year (e.g. `September 2017`).
         */
        fun fullMonthYear(languageProvider: LanguageSettings) = Builder()
            .withMonth(Visibility.SHOW_FULL)
            .withYear(Visibility.SHOW_FULL)
            .build(languageProvider)

        /**
         * Instantiate a [DateFormatter] to show only the time, formatted based on the user settings
         * (e.g `10:00 or 10.00 AM`).
         */
        fun time(context: Context, languageProvider: LanguageSettings) = Builder()
            .withTime(context, Visibility.SHOW_ALWAYS)
            .build(languageProvider)

        /**
         * Instantiate a new [DateFormatter] which will show the localized relative day only.
         */
        fun relativeDay(textsProvider: DayTexts, languageProvider: LanguageSettings, strict: Boolean) = Builder()
            .withRelativeDay(Visibility.SHOW_FULL, textsProvider, strict).build(languageProvider)

        /**
         * Instantiate a [DateFormatter] which will show the localized relative day followed
         * by the day, the short month and the year.
         */
        fun relativeDayWithDate(
            textsProvider: DayTexts,
            languageProvider: LanguageSettings,
            strict: Boolean = false
        ) = Builder()
            .withRelativeDay(Visibility.SHOW_FULL, textsProvider, strict).withDay(Visibility.SHOW_FULL)
            .withMonth(Visibility.SHOW_ABBREVIATED).withYear(Visibility.SHOW_FULL)
            .build(languageProvider)

        /**
         * Instantiate a [DateFormatter] which will show the localized relative day followed
         * by the time.
         */
        fun relativeDayWithTime(
            context: Context,
            textsProvider: DayTexts,
            languageProvider: LanguageSettings,
            strict: Boolean
        ) = Builder()
            .withRelativeDay(Visibility.SHOW_FULL, textsProvider, strict)
            .withTime(context, Visibility.SHOW_FULL)
            .build(languageProvider)

        /**
         * Instantiate a new date formatter which will show the year only.
         *
         * @param languageProvider Object which provides the current language and locale.
         */
        fun yearOnly(languageProvider: LanguageSettings) = Builder().withYear(Visibility.SHOW_ALWAYS).build(languageProvider)
    }
}
