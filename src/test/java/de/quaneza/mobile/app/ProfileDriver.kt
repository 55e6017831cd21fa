package de.quaneza.mobile.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import de.quaneza.mobile.widget.bottomnavigation.BottomNavigationView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The profile tab (the bottom navigation's last slot), once its rows show. */
internal fun App.openProfileTab(): App {
    find<BottomNavigationView>(R.id.bottomNavigationView).getItemViewAt(4).view.performClick()
    return awaitText("Personal information")
}

/** Scrolls the list [id] row by row until [text] shows. */
internal fun App.scrollListTo(id: Int, text: String): App = apply {
    val list = find<RecyclerView>(id)
    for (i in 0 until (list.adapter?.itemCount ?: 0)) { if (shows(text)) break; list.scrollToPosition(i); settle() }
    check(shows(text)) { "no \"$text\" in the list; shown: ${texts()}" }
}

/** The view on screen whose content description is [description] (icon buttons). */
internal fun App.described(description: String): View {
    fun find(v: View): View? = if (v.isShown && v.contentDescription?.toString() == description) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    return windows().reversed().firstNotNullOfOrNull { find(it) } ?: error("nothing described \"$description\"; shown: ${texts()}")
}

/** Taps the icon button described [description]. */
internal fun App.tapDescribed(description: String): App = apply { described(description).performClick(); settle() }

/** Starts the activity that the app last asked Android to start, as Android does (its intent, set up to resumed). */
internal fun App.startRequestedActivity(): Activity {
    val intent = checkNotNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity) { "no activity started; shown: ${texts()}" }
    @Suppress("UNCHECKED_CAST")
    val started = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    settle()
    return started
}

/** What Firebase does before it hands the app a push token: keeps [token] in its store, where getToken() finds it. */
internal fun App.firebaseHasToken(token: String) {
    val messaging = com.google.firebase.messaging.FirebaseMessaging.getInstance()
    val metadata = messaging.javaClass.getDeclaredField("metadata").apply { isAccessible = true }.get(messaging)
    val version = metadata.javaClass.getDeclaredMethod("getAppVersionCode").apply { isAccessible = true }.invoke(metadata)
    val senderId = metadata.javaClass.getDeclaredMethod("getDefaultSenderId", com.google.firebase.FirebaseApp::class.java)
        .apply { isAccessible = true }.invoke(null, com.google.firebase.FirebaseApp.getInstance())
    val subtype = messaging.javaClass.getDeclaredMethod("getSubtype").apply { isAccessible = true }.invoke(messaging)
    val store = Class.forName("com.google.firebase.messaging.Store").getDeclaredConstructor(android.content.Context::class.java)
        .apply { isAccessible = true }.newInstance(activity.applicationContext)
    store.javaClass.getDeclaredMethod("saveToken", String::class.java, String::class.java, String::class.java, String::class.java)
        .apply { isAccessible = true }.invoke(store, subtype, senderId, token, version)
}
