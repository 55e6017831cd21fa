/*
 * Sets the screenshot-blocking window flag on activities according to the stored preference. The
 * lifecycle callback registered at construction marks each newly created activity secure when the
 * preference is on. authenticate applies the current preference to an activity that is already
 * running, adding or clearing the flag.
 */
package de.quaneza.mobile

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.WindowManager
import de.quaneza.mobile.security.ActivityAccessor
import de.quaneza.mobile.security.SecurityPrompt

class ScreenshotFlagController(
    application: Application,
    private val useCase: ScreenshotPreferences
) : SecurityPrompt {

    init {
        // At creation the flag is only ever added, never cleared; clearing it on a live activity
        // is left to applyScreenshotFlag.
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                if (isBlockedByPreferences()) {
                    activity.window.setFlags(
                        WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE
                    )
                }
            }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /**
     * The preference is read again at call time, so a changed setting reaches the current activity
     * without recreating it.
     */
    override fun authenticate(activityAccessor: ActivityAccessor) {
        applyScreenshotFlag(activityAccessor.getActivity())
    }

    fun applyScreenshotFlag(activity: Activity) {
        if (isBlockedByPreferences()) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    private fun isBlockedByPreferences(): Boolean = useCase.isSecureEnabled()
}
