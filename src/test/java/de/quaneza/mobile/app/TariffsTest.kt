package de.quaneza.mobile.app

import android.content.Intent
import de.quaneza.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Tariffs, premiums, tariff benefits with their search, and the FAQ with its search. */
@RunWith(de.quaneza.mobile.host.AppHost::class)
class TariffsTest {
    @get:Rule
    val app = App()

    private fun search(text: String) = app.type(R.id.etSearch, text).settle(timeoutMs = 1500, until = null)

    /** Leaves the search: the screen's toolbar has its title and search button back. */
    private fun toolbarAfterSearch(title: List<String>) {
        assertEquals(title, app.back().textsIn(app.find(R.id.toolbar)))
        assertTrue(app.described("Search").isShown)
    }

    @Test
    fun tariffsPremiumsBenefitsAndFaq() {
        app.signIn().openProfileTab()

        // premiums of the contract's persons: Anna's 412.50 with the 10 % statutory surcharge, Ben's (under 21) 40 % of it
        app.tap("Comfort").awaitText("Total")
        for (text in listOf("Anna Beispiel", "€453.75", "Ben Beispiel", "€165.00", "€618.75")) assertTrue(text, app.shows(text))

        // tariff benefits by category, and their search
        app.back().tap("Tariff details").awaitText("Outpatient")
        app.tap("Outpatient").awaitText("Doctor visits")
        app.tapDescribed("Search")
        search("tooth").awaitText("Tooth cleaning")
        assertTrue(app.shows("Dental"))
        search("zzzz").awaitText("No results")
        toolbarAfterSearch(listOf("Tariff details", "Comfort"))

        // FAQ: an answer, a search hit, and the empty state
        app.back().tap("FAQ").awaitText("How do I submit an invoice?")
        app.tap("How do I submit an invoice?").awaitText("Scan it in the app and send it in the documents tab.")
        app.tapDescribed("Search")
        search("refund").awaitText("Usually within ten working days.")
        search("zzzz").awaitText("No results")
        toolbarAfterSearch(listOf("FAQ"))

        // the tariff list from the server; a tariff opens its page
        app.back().tap(R.id.toolbarSettings).scrollListTo(R.id.profileSettingsRecyclerView, "Tariffs").tap("Tariffs")
        app.awaitText("Single room and head physician")
        assertTrue(app.shows("Statutory level at a low premium"))
        app.tap("Comfort")
        val page = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("https://example.org/tariffs/comfort", page.dataString)
    }
}
