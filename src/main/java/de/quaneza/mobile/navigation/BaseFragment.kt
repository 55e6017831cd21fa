package de.quaneza.mobile.navigation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.annotation.CallSuper
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import com.bluelinelabs.conductor.Controller
import de.quaneza.mobile.data.util.LegacyView
import io.reactivex.disposables.CompositeDisposable
import java.io.Serializable

/**
 * The base class for all fragments in the app.
 */
abstract class BaseFragment : Fragment {
    /**
     * The controller controlling the fragment.
     */
    var controller: Controller? = null

    /**
     * The disposables disposed on [BaseFragment.onDestroy].
     */
    protected val destroyDisposables = CompositeDisposable()

    /**
     * The disposables disposed on [BaseFragment.onStop].
     */
    protected val stopDisposables = CompositeDisposable()

    /**
     * The components associated with this fragment.
     */
    protected val components: List<LegacyView> by lazy { createComponents() }

    /**
     * The callback that intercept back presses.
     */
    private val backCallback: OnBackPressedCallback by lazy {
        object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Disables itself for the duration of the onBackPressed call below when
                // interception is off, so that call goes to the next enabled callback or the
                // default handling instead of coming back here.
                if (!isBackInterceptEnabled()) {
                    isEnabled = false
                    requireActivity().onBackPressed()
                    isEnabled = true
                }
            }
        }
    }

    /**
     * Creates the fragment with the passed content layout id.
     *
     * @param contentLayoutId the layout resource ID to be inflated.
     */
    constructor(@LayoutRes contentLayoutId: Int = 0) : super(contentLayoutId)

    /**
     * Restore the saved state of the fragment's components.
     *
     * @param savedViewState the saved state.
     */
    @CallSuper
    open fun restoreState(savedViewState: Bundle) {
        // State is keyed by each component's simple class name, so two components of the same
        // class share one entry. A component with no saved entry keeps its current state.
        components.forEach {
            savedViewState.getSerializable(it::class.java.simpleName)?.let { state ->
                it.setState(state)
            }
        }
    }

    /**
     * Creates the list of components to store their state upon configuration changes.
     */
    open fun createComponents(): List<LegacyView> {
        return emptyList()
    }

    @CallSuper
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // A null bundle means first creation, so components keep their initial state.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState)
        }
        return view
    }

    override fun onDestroy() {
        // Removing the callback here stops the dispatcher from routing back presses to a destroyed
        // fragment.
        backCallback.remove()
        components.forEach { it.refresh() }
        destroyDisposables.clear()
        controller = null
        super.onDestroy()
    }

    override fun onStop() {
        // clear() disposes the current subscriptions but leaves the composite usable after the
        // next start.
        super.onStop()
        stopDisposables.clear()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only Serializable states are written; any other state is dropped and is not restored
        // after recreation.
        components.forEach {
            val state = it.getState()
            if (state is Serializable) {
                outState.putSerializable(it::class.java.simpleName, state)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Added without a lifecycle owner, so the callback stays registered until onDestroy
        // removes it.
        activity?.onBackPressedDispatcher?.addCallback(backCallback)
    }

    /**
     * return true to prevent back press from being handled by the activity.
     */
    open fun isBackInterceptEnabled() = false

    /**
     * Returns the title of the fragment.
     */
    protected abstract fun getTitle(): String?
}
