package de.quaneza.mobile.dates

import androidx.annotation.CallSuper
import java.util.Calendar
import java.util.Date

/**
 * Class to describe how part of the [SimpleDateFormat] pattern will display in the resulting output.
 * Do not confuse with the [java.text.DateFormat]. You can't use the [matched] field to
 * determine the state of the field, it always holds the last known state. Invoking [format] should
 * regenerate it.
 */
abstract class DateRule(protected val visibility: Visibility) {

    /**
     * Tells how the rule shows its part of the resulting date.
     */
    enum class Visibility {
        /**
         * buildPattern leaves HIDE rules out of the pattern.
         */
        HIDE,
        SHOW_FULL,
        /**
         * MonthRule turns this into the short month pattern, for example "Sep".
         */
        SHOW_ABBREVIATED,
        SHOW_ALWAYS,
    }

    /**
     * Only matches sets this flag, and nothing in this class sets it back to false.
     */
    protected var matched = false

    /**
     * Separator which will prefix the format value when the rule is not the first of several
     * matched rules.
     */
    abstract fun prefix(): String

    /**
     * Separator which will suffix the format value when the rule is not the last of several
     * matched rules.
     */
    abstract fun suffix(): String

    /**
     * Returns the pattern part of this rule for the [date], or an empty string if the rule doesn't match.
     */
    abstract fun format(date: Date, currCal: Calendar, localizedPattern: LocalizedPatterns): String

    /**
     * Indicates if this rule can handle the given [date].
     */
    @CallSuper
    open fun matches(date: Date, currCal: Calendar): Boolean {
        // The flag is set before the visibility check, so a HIDE rule also ends up with matched =
        // true.
        matched = true
        // HIDE is the only visibility that fails here. Subclasses must call super because of
        // @CallSuper.
        return visibility != Visibility.HIDE
    }
}
