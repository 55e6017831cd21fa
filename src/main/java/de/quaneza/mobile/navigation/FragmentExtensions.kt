package de.quaneza.mobile.navigation

import androidx.fragment.app.Fragment
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.AnalyticsEvent
import com.bluelinelabs.conductor.Controller

/**
 * Posts an analytics event on the shared tracker.
 * See [AnalyticsTracker].
 */
fun Fragment.postEvent(event: AnalyticsEvent) {
    // requireContext throws if the fragment is not attached.
    AnalyticsTracker.getInstance(requireContext()).logEvent(event)
}

/**
 * Registers a view in the navigation stack where [tag] as the actual view name.
 * See [AnalyticsTracker].
 */
fun Fragment.registerFragmentTag(tag: String?) {
    // A null tag records no screen.
    tag ?: return
    AnalyticsTracker.getInstance(context).trackFragmentScreen(this, tag)
}

/**
 * Wraps the current fragment into a [Controller] so that it can be used inside a Conductor router.
 *
 * @param controller the controller controlling the fragment.
 * @return the wrapper controller.
 */
fun BaseFragment.wrapFragment(controller: Controller? = null): FragmentWrapperController {
    // Links both ways. The wrapper holds the fragment, and the fragment holds the given
    // controller, which defaults to null.
    return FragmentWrapperController().also {
        it.fragment = this
        this.controller = controller
    }
}
