package de.quaneza.mobile.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.annotation.CallSuper
import com.bluelinelabs.conductor.Controller
import de.quaneza.mobile.OttoApplication
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.deeplinks.util.navigateTo
import de.quaneza.mobile.widget.ControllerLifecycleOwner
import de.quaneza.ui.toolbar.OttoToolbar
import java.io.Serializable
import io.reactivex.disposables.CompositeDisposable

/**
 * Base controller of the main screens.
 *
 * The state of the view models created in [createViewModels] is saved in [onSaveViewState]
 *   and restored in [onRestoreViewState], keyed by the simple class name of each view model.
 */
abstract class BaseScreenController : Controller() {
    /**
     * Holds one listener per request code and is fed from onActivityResult.
     */
    private val activityResults = ActivityResultDispatcher()

    /**
     * Lazy, so createViewModels runs on first use rather than during construction, after subclass
     * fields are initialised.
     */
    private val viewModelsHolder = lazy { createViewModels() }
    private val viewModels: List<LegacyView> by viewModelsHolder

    /**
     * Rx disposables that are cleared in [onDetach]
     */
    protected var viewDisposables = CompositeDisposable()

    /**
     * Rx disposables that are cleared in [onDestroyView]
     */
    protected var disposables = CompositeDisposable()

    /**
     * The lifecycle listener registered here triggers navigateToStart and onViewReady on behalf of
     * every subclass.
     */
    init {

        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postAttach(controller: Controller, view: View) {
                super.postAttach(controller, view)
                navigateToStart()
            }

            override fun postCreateView(controller: Controller, view: View) {
                onViewReady(view, view.context)
            }
        })
    }

    private val viewBinder: ControllerLifecycleOwner = ControllerLifecycleOwner(this)

    /**
     * Restores the saved state of the view models
     */
    @CallSuper
    override fun onRestoreViewState(view: View, savedViewState: Bundle) {
        super.onRestoreViewState(view, savedViewState)

        // A view model with no entry under its class name is left with its current state.
        for (viewModel in viewModels) {
            val moduleState = savedViewState.getSerializable(viewModel.javaClass.simpleName)
            if (moduleState != null)
                viewModel.setState(moduleState)
        }
    }

    /**
     * Saves the state of the view models, as long as it is [Serializable]
     */
    @CallSuper
    override fun onSaveViewState(view: View, outState: Bundle) {
        super.onSaveViewState(view, outState)
        for (viewModel in viewModels) {
            val state = viewModel.getState()
            if (state is Serializable) {
                // Two view models of the same class share one key, so the later one's state
                // replaces the earlier one's.
                outState.putSerializable(viewModel.javaClass.simpleName, state)
            }
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Listeners run before the superclass sees the result; request codes with no registered
        // listener are ignored.
        activityResults.dispatchActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    abstract fun getToolbar(): OttoToolbar

    abstract fun setupViews()

    fun reloadData() {
        getPresenter()?.openDrawer()
    }

    val ottoApplication: OttoApplication?
        get() = activity?.application as? OttoApplication

    open fun onViewReady(view: View, context: Context) {}

    protected abstract val routeName: String?

    open fun createViewModels(): List<LegacyView> {
        return emptyList()
    }


    @CallSuper
    open fun navigateToStart() {
        navigateTo(routeName)
    }

    /**
     * Null when there is no parent; the cast throws if the parent is not a BaseMainController.
     */
    protected fun getPresenter(): BaseMainController? = getParentController() as BaseMainController?

    val isPresenterReady: Boolean?
        get() = getPresenter()?.isDrawerOpen()


    fun stopPresenter() {

        getPresenter()?.showDrawer()
    }

    fun resumePresenter() {

        getPresenter()?.clearDrawerContent()
    }

    /**
     * Clears the view models and the [disposables]
     */
    @CallSuper
    override fun onDestroyView(view: View) {
        // Each view model is refreshed before the disposables are cleared and the superclass runs.
        for (viewModelItem in viewModels) {
            viewModelItem.refresh()

        }
        disposables.clear()
        super.onDestroyView(view)
    }

    @CallSuper
    override fun onDestroy() {
        super.onDestroy()
        if (viewModelsHolder.isInitialized()) {
            for (viewModelItem in viewModels) {
                leakcanary.AppWatcher.objectWatcher.expectWeaklyReachable(viewModelItem, "ViewModel onClear")
            }
        }
    }

    fun registerActivityResultListener(requestCode: Int, activityResult: ActivityResultListener) {
        activityResults.registerListener(requestCode, activityResult)
    }

    @CallSuper
    override fun onDetach(view: View) {
        super.onDetach(view)
        // Cleared after the superclass, so subscriptions bound to the view live until it is
        // destroyed.
        viewDisposables.clear()
    }

    fun notifyViewChanged(viewResId: Int, view: View?) {
        getPresenter()?.setDrawerContent(viewResId, view)
    }
}
