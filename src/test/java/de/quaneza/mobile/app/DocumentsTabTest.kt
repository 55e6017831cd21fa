/*
 * Signs in and waits for the documents tab's dot in the bottom navigation. It then checks that the
 * list shows three expected names in order and that only the first of the two checked rows shows
 * its unread dot. Each filter run opens the drawer, makes a choice and accepts it: first a
 * category, then another category that leaves the list empty, then an until-month of last month.
 * For the month filter, the expected names come from the server's documents created before the
 * current month began.
 */
package de.quaneza.mobile.app

import android.view.View
import android.widget.NumberPicker
import de.quaneza.mobile.R
import de.quaneza.mobile.widget.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.util.Calendar

/** The documents tab lists the profile's documents from the server, and the filter drawer narrows them. */
@RunWith(de.quaneza.mobile.host.AppHost::class)
class DocumentsTabTest {
    @get:Rule val app = App()

    private val names = listOf("Your insurance certificate", "Statement for your invoice", "Invoice Dr. Weber")

    @Test
    fun documentsTab() {
        app.signIn()
        // Index 3 is the documents tab, the same index openDocumentsTab passes to tab.
        val tabDot = app.find<BottomNavigationView>(R.id.bottomNavigationView).getItemViewAt(3).view.findViewById<View>(R.id.indicator)
        app.settle({ tabDot.visibility == View.VISIBLE })
        app.openDocumentsTab()
        assertEquals(names, app.shownDocuments())
        assertTrue(app.shows("Done"))
        assertEquals(View.VISIBLE, app.row(names[0]).findViewById<View>(R.id.unreadIndicator).visibility)
        // The read row's dot is INVISIBLE, which keeps its layout space, rather than GONE.
        assertEquals(View.INVISIBLE, app.row(names[2]).findViewById<View>(R.id.unreadIndicator).visibility)

        filter { app.tap("Service billings") }
        assertEquals(listOf(names[1]), app.shownDocuments())
        assertTrue(app.texts().toString(), app.shows("Service billings")) // its chip above the list
        // Each later run resets the drawer first, so only the new choice applies.
        filter { app.tap(R.id.documentFilterReset).tap("Medical certificates") }
        app.awaitView(R.id.emptyContainer)
        assertEquals(emptyList<String>(), app.shownDocuments())

        val lastMonth = Calendar.getInstance().apply { add(Calendar.MONTH, -1) }
        filter { app.tap(R.id.documentFilterReset).tap(R.id.documentFilterUntil); pickMonth(lastMonth) }
        // Day, hour and minute are set to the start of the month, but seconds and milliseconds
        // keep the current time, so the bound can be up to a minute late.
        val startOfMonth = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0) }.time
        val older = app.serverDocuments().filter { it.created().before(startOfMonth) }.map { it["name"] }
        assertTrue(names[2] in older)
        // The filter keeps the server's newest-first order, which is the list's order too.
        assertEquals(older, app.shownDocuments())
    }

    private fun filter(choose: () -> Unit) {
        app.tap(R.id.documentFilter).frames()
        choose()
        app.tap(R.id.documentFilterAccept).frames()
    }

    private fun pickMonth(month: Calendar) {
        val years = app.find<NumberPicker>(R.id.pickerYear)
        // Setting value in code doesn't call the listener, so it is read from the private field by
        // reflection and called by hand, and the screen's reaction to a year change still runs.
        val listener = NumberPicker::class.java.getDeclaredField("mOnValueChangeListener").apply { isAccessible = true }.get(years) as NumberPicker.OnValueChangeListener
        years.value = month.get(Calendar.YEAR).also { listener.onValueChange(years, years.value, it) }
        val months = app.find<NumberPicker>(R.id.pickerMonth)
        // The month is found by the index of its full name from the default locale's
        // DateFormatSymbols in the picker's displayedValues, so the picker must show those same
        // names.
        months.value = months.displayedValues.indexOf(java.text.DateFormatSymbols().months[month.get(Calendar.MONTH)])
        app.tap(R.id.pickerDone)
    }
}
