/*
 * Base Conductor controller that acts as ViewModelStoreOwner, SavedStateRegistryOwner and
 * LifecycleOwner, and also keeps the saved state of a list of LegacyView objects. A lifecycle
 * listener builds a fresh lifecycle owner and saved-state registry controller before each view is
 * created, and onCreateView then restores the registry from the saved view state. onSaveViewState
 * writes both the LegacyView states and the registry into the same bundle. Activity results are
 * routed to listeners registered by request code, and the two disposable groups and the
 * ViewModelStore are cleared at view teardown or detach.
 */
package de.quaneza.mobile.widget

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.CallSuper
import androidx.annotation.LayoutRes
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.enableSavedStateHandles
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import com.bluelinelabs.conductor.Controller
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.log
import de.quaneza.mobile.main.ActivityResultDispatcher
import de.quaneza.mobile.main.ActivityResultListener
import java.io.Serializable
import io.reactivex.disposables.CompositeDisposable

abstract class ViewModelController(
    args: Bundle?,
    @LayoutRes private val layoutRes: Int
) : OttoBaseControllerV2(args), ViewModelStoreOwner, SavedStateRegistryOwner, LifecycleOwner {

    /**
     * Assigned in preCreateView, so calling getLifecycle before the first view is created reads an
     * uninitialized lateinit and throws.
     */
    private lateinit var lifecycleRegistry: ControllerLifecycleOwner


    override fun getLifecycle(): Lifecycle =
        lifecycleRegistry.lifecycle

    /**
     * createViewModels runs once per controller instance, on first access, and the same list is
     * then reused across every later view recreation.
     */
    private val viewModelsLazy = lazy { createViewModels() }
    private val viewModels: List<LegacyView>
        get() = viewModelsLazy.value

    private val savedStateRegistryLazy by lazy {
        savedStateRegistryController.savedStateRegistry
    }

    override val savedStateRegistry: SavedStateRegistry
        get() {
            return savedStateRegistryController.savedStateRegistry
        }

    private lateinit var savedStateRegistryController: SavedStateRegistryController

    private val lifecycleListener = object : Controller.LifecycleListener() {
        override fun preCreateView(controller: Controller) {
            // Runs before onCreateView on every view creation, so the registry controller is
            // attached here before performRestore is called there.
            lifecycleRegistry = ControllerLifecycleOwner(this@ViewModelController)
            savedStateRegistryController = SavedStateRegistryController.create(this@ViewModelController)
            savedStateRegistryController.performAttach()
            this@ViewModelController.enableSavedStateHandles()
        }
    }

    init {
        addLifecycleListener(lifecycleListener)
    }

    private val resultDelegate = ActivityResultDispatcher()

    @CallSuper
    override fun onRestoreViewState(view: View, savedViewState: Bundle) {
        super.onRestoreViewState(view, savedViewState)
        // Each view model's state is stored under its simple class name
        viewModels.forEach { viewModel ->
            val key = viewModel::class.java.simpleName
            // A missing key leaves that view model's current state unchanged.
            val state = savedViewState.getSerializable(key)
            if (state != null) {
                viewModel.setState(state)
            }
        }
    }

    @CallSuper
    override fun onSaveViewState(view: View, outState: Bundle) {
        super.onSaveViewState(view, outState)
        viewModels.forEach { viewModel ->
            val state = viewModel.getState()
            val key = viewModel::class.java.simpleName
            // Only Serializable states are written, so other states are not saved and are never
            // passed back to setState. Two view models of the same class share one key, so the one
            // saved last overwrites the other.
            when (state) {
                is Serializable -> {
                    outState.putSerializable(key, state)
                }
            }
        }
        log(this, "onSaveViewState ${hashCode()}")
        // The registry is saved into the same bundle that is later handed to onCreateView and
        // passed to performRestore.
        savedStateRegistryController.performSave(outState)
    }

    fun registerActivityResultListener(requestCode: Int, activityResult: ActivityResultListener) {
        resultDelegate.registerListener(requestCode, activityResult)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Registered listeners see the result before the superclass handles it.
        resultDelegate.dispatchActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    @CallSuper
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup,
        bundle: Bundle?
    ): View {
        log(this, "onCreateView ${hashCode()}")
        // This relies on performAttach having already run in preCreateView. The bundle is null
        // when there is no saved view state.
        savedStateRegistryController.performRestore(bundle)
        return inflater.inflate(layoutRes, container, false)
    }

    protected var destroyViewDisposables: CompositeDisposable = CompositeDisposable()
    protected var destroyDisposables: CompositeDisposable = CompositeDisposable()

    @CallSuper
    override fun onDestroy() {
        super.onDestroy()
        removeLifecycleListener(lifecycleListener)
        // The isInitialized check stops teardown from creating view models that were never used,
        // just to watch them for leaks.
        if (viewModelsLazy.isInitialized()) viewModels.forEach {
            leakcanary.AppWatcher.objectWatcher.expectWeaklyReachable(it, "ViewModel onClear")
        }
    }

    @CallSuper
    override fun onDestroyView(view: View) {
        log(this, "onDestroyView  ${hashCode()}")
        // Reading viewModels here creates the list if nothing has used it yet.
        viewModels.forEach {
            it.refresh()
        }
        destroyViewDisposables.clear()
        // Clearing the store clears every ViewModel in it, so ViewModels obtained through
        // getViewModelProvider last for one view, not for the whole controller.
        viewModelStore.clear()
        super.onDestroyView(view)
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
        // Despite the name, this group is cleared on every detach, so its subscriptions stop
        // whenever the view leaves the window.
        destroyDisposables.clear()
    }

    private val controllerViewModelStore: ViewModelStore = ViewModelStore()

    override fun getViewModelStore(): ViewModelStore = controllerViewModelStore

    open fun createViewModels(): List<LegacyView> = emptyList()


    fun getViewModelProvider(): ViewModelProvider {
        // Requires the controller to be attached to an activity, or the assertion throws.
        val application = activity!!.application
        return createViewModelProvider(ViewModelProvider.AndroidViewModelFactory(application))
    }

    fun createViewModelProvider(factory: ViewModelProvider.Factory): ViewModelProvider {
        return ViewModelProvider(viewModelStore, factory)
    }

    fun <T : LegacyView> findViewModel(ofClass: Class<T>): T? {
        // Matches on the exact class, so a subclass instance is not returned. Returns null when no
        // view model matches.
        return viewModels.firstOrNull { it.javaClass == ofClass } as? T
    }

    inline fun <reified T : LegacyView> getViewModel(): T? {
        return findViewModel(T::class.java)
    }
}
