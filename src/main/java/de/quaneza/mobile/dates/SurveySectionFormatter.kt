/*
 * Fills a string-resource label with the date's year, using a yearOnly formatter built once from
 * the app's language settings.
 */
package de.quaneza.mobile.dates

import android.content.Context
import de.quaneza.mobile.R
import de.quaneza.mobile.di.ServiceLocator2
import java.util.Calendar
import java.util.Date

/**
 * Surveys are using a plain text for labels and a date.
 */
class SurveySectionFormatter(context: Context) : DateFormatter {

    private val label: String = context.getString(R.string.HealthX_Member_Survey_Section_Label)
    private val dateFormatter = ServiceLocator2.provideLanguageSettings(context).let { lang ->
        RelativeDateFormatter.yearOnly(lang)
    }

    override fun format(date: Date, currCal: Calendar): String {
        // The label is the format string, and currCal is dropped, so the year formatter gets a
        // fresh Calendar.
        return String.format(label, dateFormatter.format(date))
    }
}
