package de.quaneza.mobile.app

import de.quaneza.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The video consultation asked for from the main action, as the server reports the contract (issue 15, job 6). */
@RunWith(de.quaneza.mobile.host.AppHost::class)
class ChatVideoConsultationTest {
    @get:Rule val app = App()

    @Test
    fun collectiveContractGetsTheWarningWithTheStoreLink() {
        app.server.store.addProductGroup("p-anna", "company")
        app.signIn().tab(1).tab(2).awaitText("Video consultation").tap("Video consultation").newIntent()
            .awaitText("Video consultations take place in a separate app. Please install it from the store.")
        app.tap("Open store")
        assertEquals(app.activity.getString(R.string.VideoConsultation_Store_Android_Url),
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
    }
}
