package de.quaneza.mobile.app

import de.quaneza.mobile.app.ScanDriver.menu
import de.quaneza.mobile.app.ScanDriver.pick
import de.quaneza.mobile.app.ScanDriver.reader
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import de.quaneza.scanlib.R as ScanR

/** The scan's classification results are kept in the saved state and come back with the scan activity. */
@RunWith(de.quaneza.mobile.host.AppHost::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanClassificationRestoreTest {
    @get:Rule val app = App()

    @Test fun theClassificationOfTheFirstPageOutlivesARecreationInANewProcess() {
        app.scanDevice()
        reader("Laborbefund")
        app.signIn()
        ScanDriver.openScan(app)
        pick(app, scanPicture("invoice.jpg"))
        menu(app, ScanR.id.menuDone).awaitText("Laboratory invoice")
        app.recreate().recreateInNewProcess { ScanDriver.dropScanner(); reader("Seite 1 von 2") }
        assertTrue(app.shows("Laboratory invoice"))

        // the second page is classified together with the first one, whose result came back with the saved state
        app.tap("Add page 2")
        pick(app, scanPicture("page2.jpg"))
        menu(app, ScanR.id.menuDone).awaitText("Page missing?")
        assertTrue(app.texts().toString(), app.shows("Laboratory invoice"))
    }
}
