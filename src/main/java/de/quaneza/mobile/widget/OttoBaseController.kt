package de.quaneza.mobile.widget

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.content.Context
import androidx.annotation.CallSuper
import com.bluelinelabs.conductor.Controller
import de.quaneza.mobile.OttoApplication
import de.quaneza.mobile.deeplinks.util.navigateTo
import leakcanary.AppWatcher

abstract class OttoBaseController(args: Bundle?) : Controller(args) {

    protected abstract val trackingName: String?

    constructor() : this(null)

    /**
     * postAttach and onActivityResumed both pass trackingName to navigateTo. postDestroy calls super first, then hands the
     * controller to the LeakCanary object watcher.
     */
    init {
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postAttach(controller: Controller, view: View) =
                navigateTo(trackingName)

            override fun postCreateView(controller: Controller, view: View) =
                onViewCreated(view, view.context)

            override fun postDestroy(controller: Controller) {
                super.postDestroy(controller)
                AppWatcher.objectWatcher.expectWeaklyReachable(controller, "controller postDestroy")
            }
        })
    }

    @CallSuper
    override fun onActivityResumed(activity: Activity) =
        navigateTo(trackingName)

    // Called from the lifecycle listener with the controller's view; does nothing by default.
    open fun onViewCreated(view: View, context: Context) = Unit

    /**
     * Null when there is no activity or its application is not an OttoApplication.
     */
    fun getOttoApplication(): OttoApplication? =
        (activity?.application as? OttoApplication)
}
