package de.quaneza.scanlib.imaging

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import com.bluelinelabs.conductor.Controller
import de.quaneza.scanlib.ImportController
import kotlinx.android.extensions.LayoutContainer

/**
 * Base class for layout-based controllers that provides common functionality
 * like orientation handling and view caching.
 *
 * @param args Bundle containing arguments for this controller
 * @param layoutRes Resource ID of the layout to be inflated
 */
abstract class BaseLayoutController(args: Bundle?, @LayoutRes private val layoutRes: Int) :
    Controller(args), LayoutContainer {

    /**
     * Keyed by view id. Only successful lookups are stored, so an id that finds nothing is
     * searched again on every call. clearViews empties the cache.
     */
    val viewCache: MutableMap<Int, View> = mutableMapOf()

    init {
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postCreateView(c: Controller, view: View) {
                onViewReady(view)
            }

            override fun postDestroyView(c: Controller) {
                clearViews()
            }
        })
    }

    override val containerView: View? get() {
        return getView()
    }

    /**
     * Returns the parent controller as an ImportController.
     */
    internal val presenter: ImportController? get() {

        return getParentController() as ImportController?
    }

    /** The controller's view; it must exist. */
    fun requireView(): View = view!!

    /** The controller's view, or null while it has none. */
    fun requireViewOrNull(): View? = view


    /**
     * Orientation is set on every view creation, before inflating, so a re-created view applies it
     * again. With no presenter, the orientation is left unchanged.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup
    ): View {
        if (isCameraActive()) {
            presenter?.lockPortrait()
        } else {
            presenter?.unlockOrientation()
        }

        // Passing false returns the inflated layout root, not yet attached to container.
        return inflater.inflate(layoutRes, container, false)
    }

    /**
     * Called from the lifecycle listener with the controller's view.
     * Subclasses should implement their initialization logic here.
     *
     * @param view The inflated view instance
     */
    abstract fun onViewReady(view: View)

    /**
     * Clears the view cache.
     * Override to add additional cleanup logic.
     */
    open fun clearViews() {
        viewCache.clear()
    }

    /**
     * Determines if this controller should be considered part of the camera flow
     * and thus should lock orientation to portrait.
     *
     * @return true if camera is active, false otherwise
     */
    protected open fun isCameraActive() = true

    /**
     * Finds a view by id in the container view and caches the result.
     *
     * @param id The resource ID of the view to find
     * @return The found view or null if not found
     */
    open fun findCachedView(id: Int): View? {
        // A cached entry is returned as is until clearViews runs, even if the view it came from
        // has since changed.
        var view = viewCache[id]
        if (view == null) {
            view = containerView?.findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }
}
