/*
 * Hosts a BaseFragment inside a Conductor controller's view. Creating the view inflates a
 * container, gives it a fresh id, and builds a FragmentRouter over the activity's support
 * FragmentManager to install the fragment there as the only back-stack root. The fragment's tag is
 * saved in args, so a later view creation without a fragment reference can find it again by tag.
 */
package de.quaneza.mobile.navigation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.bluelinelabs.conductor.Controller
import de.quaneza.mobile.R
import de.quaneza.mobile.data.util.logging.log
import java.util.UUID

/**
 * A [Controller] wrapper that hosts a [BaseFragment].
 */
class FragmentWrapperController : Controller {

    /**
     * The fragment router.
     */
    private lateinit var router: FragmentRouter

    /**
     * The wrapped fragment.
     */
    var fragment: BaseFragment? = null

    private fun requireFragmentActivity(): FragmentActivity = activity!! as FragmentActivity

    /**
     * Creates the controller by passing it the args.
     *
     * @param args the controller arguments.
     */
    constructor(args: Bundle? = null) : super(args)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val fragmentRoot = inflater.inflate(
                R.layout.fragment_wrapper_controller,
                container,
                /* attach */ false
        )
        // A generated id gives this wrapper's container an id distinct from other views, and the
        // router replaces content into that id.
        fragmentRoot.id = View.generateViewId()
        val fragmentManager = requireFragmentActivity().supportFragmentManager
        val router = FragmentRouter(fragmentRoot.id, fragmentManager)
        this.router = router

        // Reuses the tag saved by an earlier onCreateView; otherwise a random UUID is used.
        val fragmentTag = if (args.containsKey(FRAGMENT_TAG_KEY)) {
            args.getString(FRAGMENT_TAG_KEY)
        } else {
            UUID.randomUUID().toString()
        }

        // Without a held fragment, the tag must already be in args and name a BaseFragment in the
        // manager, or this throws.
        val fragment = fragment ?: run {
            log(this, "Looking for Fragment instance in the FM.")
            val tag = args.getString(FRAGMENT_TAG_KEY)!!
            (router.findFragmentByTag(tag) as BaseFragment).also { this.fragment = it }
        }

        fragment.controller = getTargetController()

        // Clears the activity's whole fragment back stack first, not only this wrapper's entries.
        router.replaceAsRoot(fragment, fragmentTag)

        args.putString(FRAGMENT_TAG_KEY, fragmentTag)
        return fragmentRoot
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        // Only when the controller itself is destroyed, not on a mere view detach, is the fragment
        // removed at once, allowing state loss.
        if (isBeingDestroyed) {
            fragment?.let { router.removeFragment(it) }
            fragment = null
        }
    }

    private companion object {
        /**
         * The key of the tag of the fragment being wrapped.
         */
        @Deprecated("")
        const val FRAGMENT_TAG_KEY = "wrapper_fragment_tag"
    }
}
