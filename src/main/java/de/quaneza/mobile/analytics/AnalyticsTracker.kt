/*
 * A single tracker per process checks the stored consent flag before logging anything: send drops
 * events and screen views while tracking is off and otherwise writes them to the log with the
 * current user properties appended. User properties are kept in a Bundle whatever the consent, so
 * later events carry them once tracking is on. Crashlytics is used only when a context is set and
 * a FirebaseApp exists; otherwise exceptions go to DebugLog.
 */
package de.quaneza.mobile.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import com.bluelinelabs.conductor.Controller
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.quaneza.mobile.analytics.events.AnalyticsEvent
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.support.ConsentStore

/**
 * The app's analytics: events, screens and user properties, sent only while the user has enabled
 * tracking (stored in [ConsentStore]). Exceptions go to Crashlytics once Firebase is initialised.
 */
class AnalyticsTracker private constructor(private var context: Context?) {

    /**
     * Appended to every event that send logs; entries leave only through a null value, including
     * in resetUserProperties.
     */
    private val userProperties = Bundle()

    /**
     * Without a context, tracking counts as off, so nothing is logged.
     */
    fun isTrackingEnabled(): Boolean =
        context?.let { ConsentStore.getInstance(it).isTrackingEnabled() } ?: false

    fun setTrackingEnabled(enabled: Boolean) {
        val context = context ?: return
        ConsentStore.getInstance(context).setTrackingEnabled(enabled)
        // Crashlytics collection follows the same flag, but is skipped while Firebase has no app.
        crashlytics()?.setCrashlyticsCollectionEnabled(enabled)
    }

    /**
     * A null event (e.g. an app start that is no deep link) logs nothing.
     */
    fun logEvent(event: AnalyticsEvent?) {
        event ?: return
        send(event.eventId, event.toBundle())
    }

    fun track(event: AnalyticsEvent?) = logEvent(event)

    fun trackControllerScreen(controller: Controller, screenName: String?) =
        trackScreen(screenName, controller.javaClass.simpleName)

    fun trackActivityScreen(activity: Activity, screenName: String?) =
        trackScreen(screenName, activity.javaClass.simpleName)

    fun trackFragmentScreen(fragment: Fragment, screenName: String?) =
        trackScreen(screenName, fragment.javaClass.simpleName)

    private fun trackScreen(screenName: String?, screenClass: String) {
        // A null screen name drops the whole screen view, class included.
        screenName ?: return
        send(SCREEN_VIEW, Bundle().apply {
            putString(SCREEN_NAME, screenName)
            putString(SCREEN_CLASS, screenClass)
        })
    }

    fun setTrackingId(profileId: String?) {
        setUserProperty(USER_ID, profileId)
        crashlytics()?.setUserId(profileId ?: "")
    }

    fun setTariff(tariffId: String?, personal: Boolean) {
        setUserProperty(TARIFF, tariffId)
        setUserProperty(TARIFF_PERSONAL, personal.toString())
    }

    fun resetUserProperties() {
        // The keys are copied to a list first because setUserProperty removes entries from the
        // same Bundle during the loop.
        userProperties.keySet().toList().forEach { setUserProperty(it, null) }
        crashlytics()?.setUserId("")
    }

    fun recordException(throwable: Throwable) {
        val crashlytics = crashlytics()
        if (crashlytics != null) {
            crashlytics.recordException(throwable)
        } else {
            DebugLog.logException(throwable)
        }
    }

    private fun setUserProperty(name: String, value: String?) {
        if (value == null) userProperties.remove(name) else userProperties.putString(name, value)
        if (isTrackingEnabled()) {
            Log.i(TAG, "user property $name=$value")
        }
    }

    private fun send(eventId: String, params: Bundle?) {
        if (!isTrackingEnabled()) return
        // Keys are sorted for a stable order, e.g. screen_name=Home and screen_class=X log as
        // "screen_view {screen_class=X, screen_name=Home}" followed by the properties.
        val values = params?.keySet()?.sorted()?.joinToString(", ") { "$it=${params.get(it)}" } ?: ""
        Log.i(TAG, "$eventId {$values} $userProperties")
    }

    private fun crashlytics(): FirebaseCrashlytics? {
        val context = context ?: return null
        // FirebaseCrashlytics.getInstance is only reached once getApps reports at least one
        // initialised app.
        return if (FirebaseApp.getApps(context).isEmpty()) null else FirebaseCrashlytics.getInstance()
    }

    companion object {
        private const val TAG = "Analytics"
        private const val SCREEN_VIEW = "screen_view"
        private const val SCREEN_NAME = "screen_name"
        private const val SCREEN_CLASS = "screen_class"
        private const val USER_ID = "user_id"
        private const val TARIFF = "tariff"
        private const val TARIFF_PERSONAL = "tariff_personal"

        /**
         * Read and written only inside the synchronized getInstance.
         */
        private var instance: AnalyticsTracker? = null

        /**
         * One tracker per process, bound to the application context (of the latest context given).
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context?): AnalyticsTracker {
            // The first call creates the tracker even with a null context; any later non-null
            // context replaces the stored one, so such a tracker can start logging once a context
            // arrives.
            val tracker = instance ?: AnalyticsTracker(context?.applicationContext).also { instance = it }
            context?.applicationContext?.let { tracker.context = it }
            return tracker
        }

        @JvmStatic
        fun get(context: Context?): AnalyticsTracker = getInstance(context)
    }
}
