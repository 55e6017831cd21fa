package de.quaneza.mobile.app

import android.view.View
import de.quaneza.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The timeline tab lists the profile's events newest first, pull to refresh, search. */
@RunWith(de.quaneza.mobile.host.AppHost::class)
class TimelineTest {
    @get:Rule
    val app = App()

    @Test
    fun timeline() {
        app.server.store.addTariff("p-anna", "chi-expat", "Expat") // the to-do entry shows for the expat tariff
        app.signIn().awaitText("Visit at Dr. Weber")
        val titles = listOf("Visit at Dr. Weber", "Contract start", "Welcome")
        assertEquals(titles, app.rowTexts(R.id.eventList).filter { it in titles })

        app.server.store.addTimelineEvent("p-anna", "doctor_visit", "Vaccination at Dr. Roth", "Tetanus booster", 1)
        app.swipeDown(R.id.swipeRefresh).awaitText("Vaccination at Dr. Roth")
        assertEquals("Vaccination at Dr. Roth", app.rowTexts(R.id.eventList).first { it in titles + "Vaccination at Dr. Roth" })

        app.tap(R.id.search).type(R.id.etSearch, "knee").awaitText("Check of the knee")
        val found = app.rowTexts(R.id.resultsRecyclerView)
        assertFalse(found.toString(), "Vaccination at Dr. Roth" in found || "Welcome" in found)

        // leaving the search gives the toolbar back its title, search and to-do entry, which work again
        app.back().settle({ app.findOrNull<View>(R.id.etSearch) == null })
        assertEquals(listOf("Timeline"), app.textsIn(app.find(R.id.timelineToolbar)))
        app.tap(R.id.search).awaitView(R.id.etSearch).back()
        app.tap(R.id.todo_container).startNext().awaitView(R.id.todosList)
    }
}
