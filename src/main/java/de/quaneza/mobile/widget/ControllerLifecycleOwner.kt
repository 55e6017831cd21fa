/*
 * Bridges a Conductor controller's lifecycle callbacks into an AndroidX LifecycleRegistry, so
 * lifecycle-aware components can observe the controller. It registers itself on the controller
 * when constructed. View creation becomes ON_CREATE, attach becomes ON_START then ON_RESUME, and
 * detach becomes ON_PAUSE then ON_STOP. Destroy becomes ON_DESTROY, after which the listener
 * removes itself.
 */
package de.quaneza.mobile.widget

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.bluelinelabs.conductor.Controller
import de.quaneza.mobile.data.util.logging.log

/**
 * Class which adheres to the [LifecycleOwner] contract in order to appropriately react
 * to [lifecycle] callbacks.
 */
class ControllerLifecycleOwner constructor(controller: Controller) : Controller.LifecycleListener(), LifecycleOwner {

    /**
     * Observers added through getLifecycle only receive the events forwarded by the callbacks in
     * this class.
     */
    private val lifecycleRegistry = LifecycleRegistry(this)

    init {
        controller.addLifecycleListener(this)
    }

    override fun getLifecycle(): Lifecycle = lifecycleRegistry

    override fun postAttach(controller: Controller, view: View) {
        super.postAttach(controller, view)
        log(this, "${hashCode()} postAttach")
        // Attach sends START before RESUME and detach sends PAUSE before STOP, so observers see
        // the usual forward and reverse sequence.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun postCreateView(controller: Controller, view: View) {
        super.postCreateView(controller, view)
        log(this, " ${hashCode()} postCreateView")
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun preDestroy(controller: Controller) {
        super.preDestroy(controller)
        log(this, "${hashCode()} preDestroy")
        // ON_DESTROY is dispatched before the listener is removed, so observers still receive it.
        // After removal no further controller events reach the registry.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        unregister(controller)
    }

    override fun preDetach(controller: Controller, view: View) {
        super.preDetach(controller, view)
        log(this, "${hashCode()} preDetach")
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
    }

    fun unregister(controller: Controller) {
        controller.removeLifecycleListener(this)
    }
}
