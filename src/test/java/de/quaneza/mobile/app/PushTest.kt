package de.quaneza.mobile.app

import android.app.NotificationManager
import android.content.Context
import android.view.View
import backend.Lookups
import backend.Store
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import de.quaneza.mobile.R
import de.quaneza.mobile.notifications.NotificationService
import de.quaneza.mobile.widget.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The push token that Firebase hands the app is registered with the server for the signed-in
 * account; a data message is passed on inside the app (NotificationService shows no notification of its own), where
 * it makes the main screen fetch its unread counts again.
 */
@RunWith(de.quaneza.mobile.host.AppHost::class)
class PushTest {
    @get:Rule
    val app = App()

    @Test
    fun tokenReachesTheServerAndAPushUpdatesTheUnreadDots() {
        app.signIn()
        val service = Robolectric.setupService(NotificationService::class.java)
        firebaseStoresToken("push-token-1")
        service.onNewToken("push-token-1")
        app.settle({ Lookups.pushTokens(app.server.store, Store.DEMO_EMAIL) == listOf("push-token-1") })

        val chat = app.find<BottomNavigationView>(R.id.bottomNavigationView).getItemViewAt(1).view.findViewById<View>(R.id.indicator)
        assertFalse(chat.isShown)
        val conversation = Lookups.agentWrites(app.server.store, Store.DEMO_EMAIL, "Your card is on its way.")
        app.settle()
        assertFalse(chat.isShown) // the app learns of the message by the push
        service.onMessageReceived(RemoteMessage.Builder("app@fcm").addData("deeplink", "https://app.example.org/chat/p-anna/$conversation")
            .addData("message", "Your card is on its way.").build())
        app.settle({ chat.isShown })
        assertEquals(0, shadowOf(app.activity.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }

    /** What Firebase does before it calls onNewToken: it keeps the token in its store, where getToken() finds it. */
    private fun firebaseStoresToken(token: String) {
        val messaging = FirebaseMessaging.getInstance()
        val metadata = FirebaseMessaging::class.java.getDeclaredField("metadata").apply { isAccessible = true }.get(messaging)
        val version = metadata.javaClass.getDeclaredMethod("getAppVersionCode").apply { isAccessible = true }.invoke(metadata)
        val senderId = metadata.javaClass.getDeclaredMethod("getDefaultSenderId", FirebaseApp::class.java).apply { isAccessible = true }
            .invoke(null, FirebaseApp.getInstance())
        val subtype = FirebaseMessaging::class.java.getDeclaredMethod("getSubtype").apply { isAccessible = true }.invoke(messaging)
        val store = Class.forName("com.google.firebase.messaging.Store").getDeclaredConstructor(Context::class.java)
            .apply { isAccessible = true }.newInstance(app.activity.applicationContext)
        store.javaClass.getDeclaredMethod("saveToken", String::class.java, String::class.java, String::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(store, subtype, senderId, token, version)
    }
}
