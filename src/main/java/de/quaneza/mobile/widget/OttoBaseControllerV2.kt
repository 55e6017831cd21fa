/*
 * Base class for Conductor controllers built on RestoreViewOnCreateController. It reports
 * trackingName through navigateTo on every attach and every activity resume. A lifecycle listener
 * registered in init forwards view creation to the overridable onViewCreated hook. After the
 * controller is destroyed, the listener hands it to LeakCanary's object watcher, which is told to
 * expect it to become weakly reachable.
 */
package de.quaneza.mobile.widget

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.annotation.CallSuper
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RestoreViewOnCreateController
import de.quaneza.mobile.OttoApplication
import de.quaneza.mobile.deeplinks.util.navigateTo
import leakcanary.AppWatcher

abstract class OttoBaseControllerV2(args: Bundle? = null) : RestoreViewOnCreateController(args) {

    protected abstract val trackingName: String?

    init {
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postAttach(controller: Controller, view: View) =
                navigateTo(trackingName)

            override fun postCreateView(controller: Controller, view: View) =
                onViewCreated(view, view.context)

            override fun postDestroy(controller: Controller) {
                super.postDestroy(controller)
                AppWatcher.objectWatcher.expectWeaklyReachable(controller, "controllerV2 postDestroy")
            }
        })
    }

    /**
     * Subclasses that override this must call super so that the tracking name is still reported on
     * resume.
     */
    @CallSuper
    override fun onActivityResumed(activity: Activity) =
        navigateTo(trackingName)

    // Called from the lifecycle listener with the controller's view; does nothing by default.
    open fun onViewCreated(view: View, context: Context) = Unit

    fun getOttoApplication(): OttoApplication? =
        activity?.application as? OttoApplication
}
