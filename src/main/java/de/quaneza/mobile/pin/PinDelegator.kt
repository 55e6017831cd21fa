/*
 * Relaunches the PIN screen over the app's activities when the timeout presenter reports a
 * timeout. A HintPresenter is built lazily on first use. Each resumed activity other than
 * PinCheckActivity replaces the single state subscription and reports its resume time. ON_STOP
 * events from the observed lifecycle report the pause time. A TimedOut state then starts
 * PinCheckActivity from the activity that subscribed last, and resuming PinCheckActivity itself
 * calls cancel on the presenter.
 */
package de.quaneza.mobile.pin

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import de.quaneza.mobile.di.PreferenceStores
import de.quaneza.mobile.di.ServiceLocator
import de.quaneza.mobile.dismisshint.HintPresenter
import de.quaneza.mobile.support.ConsentStore
import io.reactivex.disposables.Disposable

class PinDelegator(context: Context) : Application.ActivityLifecycleCallbacks, LifecycleEventObserver {

    /**
     * The timeout is read from ConsentStore once, when the presenter is first needed, so a later
     * change to it does not reach this instance.
     */
    private val pinManagerLazy = lazy {
        val timeoutDuration = ConsentStore.getInstance(context).getPinLockTimeOut()
        val pinStore = PreferenceStores.getPinStore()
        val locator = ServiceLocator()
        val prefs = PreferenceStores.getSharedPreferences()
        val pinHintStore = PinHintStore(prefs)
        HintPresenter(timeoutDuration, pinStore, locator, pinHintStore)
    }

    private var timeoutSubscription: Disposable? = null

    private fun subscribeToTimeout(activity: Activity) {
        // The previous subscription gets dispose() before being replaced, so only the latest resumed
        // activity is referenced.
        timeoutSubscription?.dispose()
        // The lambda captures the activity, so the subscription keeps the latest resumed activity
        // reachable until it is disposed.
        timeoutSubscription = getPinManager().observeState().subscribe {
            onTimeoutEvent(activity, it)
        }
    }

    private fun onTimeoutEvent(activity: Activity, event: HintPresenter.HintState) {
        if (event is HintPresenter.HintState.TimedOut) {
            // stop animation
            activity.overridePendingTransition(0, 0)

            val intent = Intent(activity.applicationContext, PinCheckActivity::class.java)
            // REORDER_TO_FRONT brings an existing PinCheckActivity in the task forward instead of
            // stacking a second one on repeated timeouts.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            // When this is true, PinCheckActivity shows its timeout dialog on resume and starts
            // biometrics only after that dialog is dismissed; when false, it starts biometrics at
            // once.
            intent.putExtra(PinCheckActivity.EXTRA_TIMEOUT_POPUP, event.timedOut)
            activity.startActivity(intent)
        }
    }

    private fun getPinManager(): HintPresenter {
        return pinManagerLazy.value
    }

    fun setPinEnabled(enabled: Boolean) {
        getPinManager().setPinEnabled(enabled)
    }

    override fun onActivityResumed(activity: Activity) {
        // PinCheckActivity never subscribes, so a timeout while it is in front cannot launch it
        // again.
        if (activity !is PinCheckActivity) {
            subscribeToTimeout(activity)
            getPinManager().onResume(SystemClock.elapsedRealtime())
        } else {
            getPinManager().cancel()
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if (activity !is PinCheckActivity) {
            // Only other activities dispose here, so stopping PinCheckActivity leaves the
            // subscription made on the last resumed activity in place.
            timeoutSubscription?.dispose()
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_STOP -> {
                // elapsedRealtime is used for both pause and resume, so changing the wall clock
                // does not shift the measured time away.
                getPinManager().onPause(SystemClock.elapsedRealtime())
            }
            else -> { }
        }
    }

    override fun onActivityStarted(activity: Activity) { }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { }

    override fun onActivityPaused(activity: Activity) { }

    override fun onActivityDestroyed(activity: Activity) { }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) { }

}
