package de.quaneza.mobile.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.annotation.i_2
import com.bluelinelabs.conductor.e_2
import de.quaneza.mobile.OttoApplication
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.support.util.navigateTo
import de.quaneza.mobile.widget.ControllerLifecycleOwner
import de.quaneza.ui.toolbar.OttoToolbar
import java.io.Serializable
import k.c.u0.b_2

/**
 * Base controller of the main screens.
 *
 * The state of the view models created in [createViewModels] is saved in [C1]
 *   and restored in [A1], keyed by the simple class name of each view model.
 */
abstract class BaseScreenController : e_2() {
    /**
     * Holds one listener per request code and is fed from h1.
     */
    private val activityResults = ActivityResultDispatcher()

    /**
     * Lazy, so createViewModels runs on first use rather than during construction, after subclass
     * fields are initialised.
     */
    private val viewModels: List<LegacyView> by lazy { createViewModels() }

    /**
     * Rx disposables that are cleared in [v1]
     */
    protected var viewDisposables = b_2()

    /**
     * Rx disposables that are cleared in [u1]
     */
    protected var disposables = b_2()

    /**
     * The lifecycle listener registered here triggers navigateToStart and onViewReady on behalf of
     * every subclass.
     */
    init {

        v0(object : e_2.h_2() {
            override fun h(controller: e_2, view: View) {
                super.h(controller, view)
                navigateToStart()
            }

            override fun k(controller: e_2, view: View) {
                onViewReady(view, view.context)
            }
        })
    }

    private val viewBinder: ControllerLifecycleOwner = ControllerLifecycleOwner(this)

    /**
     * Restores the saved state of the view models
     */
    @i_2
    override fun A1(view: View, savedViewState: Bundle) {
        super.A1(view, savedViewState)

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
    @i_2
    override fun C1(view: View, outState: Bundle) {
        super.C1(view, outState)
        for (viewModel in viewModels) {
            val state = viewModel.getState()
            if (state is Serializable) {
                // Two view models of the same class share one key, so the later one's state
                // replaces the earlier one's.
                outState.putSerializable(viewModel.javaClass.simpleName, state)
            }
        }
    }

    override fun h1(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Listeners run before the superclass sees the result; request codes with no registered
        // listener are ignored.
        activityResults.dispatchActivityResult(requestCode, resultCode, data)
        super.h1(requestCode, resultCode, data)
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


    @i_2
    open fun navigateToStart() {
        navigateTo(this, routeName)
    }

    /**
     * Null when there is no parent; the cast throws if the parent is not a BaseMainController.
     */
    protected fun getPresenter(): BaseMainController? = U0() as BaseMainController?

    val isPresenterReady: Boolean?
        get() = getPresenter()?.isDrawerOpen


    fun stopPresenter() {

        getPresenter()?.showDrawer()
    }

    fun resumePresenter() {

        getPresenter()?.clearDrawerContent()
    }

    /**
     * Clears the view models and the [disposables]
     */
    @i_2
    override fun u1(view: View) {
        // Each view model is refreshed and handed to the leak watcher before the disposables are
        // cleared and the superclass runs.
        for (viewModelItem in viewModels) {
            viewModelItem.refresh()
            leakcanary.b_2.f.g().a(viewModelItem, "ViewModel onClear")

        }
        disposables.e()
        super.u1(view)
    }

    fun registerActivityResultListener(requestCode: Int, activityResult: ActivityResultListener) {
        activityResults.registerListener(requestCode, activityResult)
    }

    @i_2
    override fun v1(view: View) {
        super.v1(view)
        // Cleared after the superclass, so subscriptions bound to the view live until it is
        // destroyed.
        viewDisposables.e()
    }

    fun notifyViewChanged(viewResId: Int, view: View?) {
        getPresenter()?.setDrawerContent(viewResId, view)
    }
}
