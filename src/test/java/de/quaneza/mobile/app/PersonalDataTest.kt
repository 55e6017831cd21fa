package de.quaneza.mobile.app

import android.view.View
import android.widget.CompoundButton
import androidx.recyclerview.widget.RecyclerView
import backend.Store
import de.quaneza.mobile.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Personal data from the server; IBAN with SEPA confirmation, address by search and by hand. */
@RunWith(de.quaneza.mobile.host.AppHost::class)
class PersonalDataTest {
    @get:Rule
    val app = App()

    private fun anna() = app.server.store.profilesJson(Store.DEMO_EMAIL)[0]

    private fun saveTick() = app.described("Save")

    @Test
    fun ibanAndAddressChangesReachTheServer() {
        app.signIn().openProfileTab().tap("Personal information").awaitText("DE89370400440532013000")
        assertTrue(app.shows("Anna Beispiel") && app.shows("Musterstraße 12"))

        // a new IBAN needs the SEPA mandate before it can be saved
        app.type(R.id.ibanView, "DE02120300000000202051")
        assertFalse(app.find<View>(R.id.submitButton).isEnabled)
        app.find<CompoundButton>(R.id.sepaSwitch).performClick()
        app.tap(R.id.submitButton).awaitText("Your changes have been saved.")
        assertTrue(anna().contains("\"iban\":\"DE02120300000000202051\""))

        // an IBAN with a wrong check sum is refused
        app.type(R.id.ibanView, "DE00120300000000202051")
        app.find<CompoundButton>(R.id.sepaSwitch).performClick()
        app.tap(R.id.submitButton).awaitText("Something went wrong. Please try again.")
        assertTrue(anna().contains("\"iban\":\"DE02120300000000202051\""))

        // address by search: a suggestion from the server's directory
        app.tap(R.id.addressView).awaitView(R.id.etAddress).type(R.id.etAddress, "Hauptstr 7").awaitText("80331")
        app.find<RecyclerView>(R.id.rvAddressSuggestions).getChildAt(0).performClick()
        app.settle().tap("OK").awaitText("Hauptstraße 7")
        assertTrue(anna().contains("\"street\":\"Hauptstraße\",\"street_number\":\"7\",\"zip\":\"80331\",\"city\":\"München\""))

        // address by hand: a zip of three digits can't be saved
        app.tap(R.id.addressView).awaitView(R.id.tvManualInput).tap(R.id.tvManualInput)
        app.type(R.id.tietStreet, "Gartenweg").type(R.id.tietStreetNumber, "5").type(R.id.tietZip, "603").type(R.id.tietCity, "Frankfurt am Main")
        assertFalse(saveTick().isEnabled)
        app.type(R.id.tietZip, "60311")
        assertTrue(saveTick().isEnabled)
        saveTick().performClick()
        app.settle().tap("OK").awaitText("Gartenweg 5")
        assertTrue(anna().contains("\"street\":\"Gartenweg\",\"street_number\":\"5\",\"zip\":\"60311\""))
    }
}
