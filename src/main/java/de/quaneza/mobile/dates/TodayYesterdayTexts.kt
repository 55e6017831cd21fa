package de.quaneza.mobile.dates

import android.content.Context
import de.quaneza.mobile.R

/**
 * Implementation of [DayTexts] which uses Android [Context] to retrieve the strings in a specific language.
 */
class TodayYesterdayTexts(context: Context) : DayTexts {
    /**
     * Both strings are read once, so a later language change is not seen by this instance.
     */
    override val today: String = context.getString(R.string.App_Today)
    override val yesterday: String = context.getString(R.string.App_Yesterday)
}
