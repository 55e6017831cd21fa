/*
 * Screen controller that shows the checkup list and relays user actions to a
 * CheckupDetailViewModel. onCreateView builds the toolbar menu button, and onAttach must run after
 * it to attach that button, set the title and start the first load. onViewCreated wires the views
 * and subscribes to the view model's state and transitions streams. State updates drive the
 * refresh spinner, the error message and the adapter's items. Transitions push other controllers
 * or show the disclaimer dialog. onDestroyView clears those subscriptions and removes the router
 * change listener, which resets the title or clears the toolbar menu after each controller change.
 */
package de.quaneza.mobile.healthcheckups

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.TooltipCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.RouterTransaction
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.AnalyticsEvent
import de.quaneza.mobile.analytics.events.CheckupSelectedEvent
import de.quaneza.mobile.data.healthcheckups.CheckupDetailViewModel
import de.quaneza.mobile.data.healthcheckups.CheckupDetailViewModel.Transition
import de.quaneza.mobile.data.healthcheckups.CheckupDetailViewModel.UiState
import de.quaneza.mobile.data.healthcheckups.HealthCheckup
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.di.ServiceLocator3
import de.quaneza.mobile.main.TitledLayoutController
import de.quaneza.mobile.support.AlertDialogBuilder
import de.quaneza.mobile.support.SlideTransition
import de.quaneza.mobile.deeplinks.util.show
import de.quaneza.mobile.deeplinks.util.viewModelFor
import de.quaneza.mobile.widget.MessageView
import io.reactivex.disposables.CompositeDisposable

/**
 * Shows the list of checkups.
 */
class HealthCheckupsController @JvmOverloads constructor(args: Bundle? = null)
    : TitledLayoutController(args, R.layout.health_checkups_controller), CheckupSelectionListener,
        ControllerChangeHandler.ControllerChangeListener {

    // region ViewModel
    private val screenName = "checkups"
    /**
     * Holds both view-model subscriptions made in subscribeToViewModel so they can be released
     * together in onDestroyView.
     */
    private val disposables = CompositeDisposable()

    /**
     * Obtained through viewModelFor, with the factory from ServiceLocator3 receiving this
     * controller.
     */
    private val viewModel: CheckupDetailViewModel by viewModelFor { ServiceLocator3.checkupListViewModelFactory(this) }

    /**
     * false is used for the first load from onAttach. true is used for swipe-to-refresh and the error
     * retry.
     */
    private fun setLoading(isLoading: Boolean) {
        viewModel.load(isLoading)
    }

    private fun handleState(state: UiState) {
        val enabled = state.isEnabled

        // No branch of handleState hides this view again, so it stays visible once a disabled
        // state has arrived.
        if (!enabled) {
            freemiumDisclaimer.show()
        }

        when (state) {
            is UiState.Loading -> {
            }
            is UiState.Refreshing -> {
                // Starting a refresh also collapses any error message left from an earlier
                // failure.
                swipeRefreshLayout.isRefreshing = true
                errorMessageView.collapse()
            }
            is UiState.Loaded -> {
                // The cast relies on the adapter set in onViewCreated.
                swipeRefreshLayout.isRefreshing = false
                (healthCheckupsList.adapter as HealthCheckupsAdapter)
                        .setItems(state.checkups)
            }
            is UiState.Failed -> {
                swipeRefreshLayout.isRefreshing = false
                // Retrying from the error view takes the same path as swipe-to-refresh.
                errorMessageView.showMessageResWithListener(R.string.App_Error) { setLoading(true) }
            }
        }
    }

    private fun handleEvent(transition: Transition) {
        when (transition) {
            is CheckupDetailViewModel.Transition.Select -> {
                val checkup = transition.checkup
                // Opens the detail screen for the selected checkup's id and logs a
                // CheckupSelectedEvent for it.
                navigateTo(CheckupDetailController(checkup.id), CheckupSelectedEvent(checkup.id))
            }
            is CheckupDetailViewModel.Transition.Dismiss -> {
                // Without an attached activity the dialog is skipped.
                val context = activity ?: return
                AlertDialogBuilder(context)
                        .setTitle(R.string.HealthCheckup_Disclaimer)
                        .setMessage(R.string.HealthCheckup_Disclaimer_Message)
                        .setPositiveButton(R.string.App_OK) { _, _ -> }
                        .show()
            }
            is CheckupDetailViewModel.Transition.Close -> {
                // No analytics event is passed for the info screen.
                navigateTo(HealthCheckupInfoController(), null)
            }
        }
    }

    private fun subscribeToViewModel() {
        // Each emitted UiState is handled immediately; the disposable is kept so onDestroyView can
        // end the subscription.
        viewModel.state.subscribe {
            handleState(it)
        }.addTo(disposables)
        viewModel.transitions.subscribe {
            handleEvent(it)
        }.addTo(disposables)
    }

    /**
     * Sets the parent controller as target, pushes with slide transitions both ways, then logs the
     * event.
     */
    private fun navigateTo(controller: TitledLayoutController, event: AnalyticsEvent?) {
        controller.setTargetController(getParentController())
        // With no router, the method returns before pushing or logging anything.
        val router = router ?: return
        router.pushController(
                RouterTransaction.with(controller)
                        .pushChangeHandler(SlideTransition())
                        .popChangeHandler(SlideTransition())
        )
        AnalyticsTracker.getInstance(activity).logEvent(event)
    }
    // endregion

    // region Members
    private lateinit var healthCheckupsList: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var buttonDisclaimer: TextView
    private lateinit var freemiumDisclaimer: TextView
    private lateinit var errorMessageView: MessageView

    override fun onCheckupSelected(checkup: HealthCheckup) {
        viewModel.selectCheckup(checkup)
    }
    // endregion

    // region UI Events
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedViewState)
        // Inflated against the toolbar for layout params only. It is attached later in onAttach through
        // setMenu.
        menuButton = inflater.inflate(R.layout.health_checkups_general_info_toolbar_menu, getOwnerScreen()?.getToolbar(), false)
        // Toolbar taps are forwarded to the view model's close action.
        menuButton.setOnClickListener { viewModel.close() }
        TooltipCompat.setTooltipText(menuButton, menuButton.contentDescription)

        return view
    }

    override val trackingName: String? get() = screenName

    override fun onAttach(view: View) {
        // The title is set before super.onAttach.
        setTitleRes(R.string.Profile_HealthCheckups)

        super.onAttach(view)
        // Attaches the menu button built in onCreateView to the owner screen's toolbar.
        getOwnerScreen()?.getToolbar()?.setMenu(menuButton)

        // First load; false, because swipe-to-refresh and the error retry pass true.
        setLoading(false)
    }

    override fun onViewCreated(view: View, context: Context) {
        // Matched by router.removeChangeListener(this) in onDestroyView.
        router.addChangeListener(this)

        // The lateinit views must be assigned here before the subscription below can deliver
        // states to handleState.
        healthCheckupsList = view.findViewById(R.id.healthCheckupsList)
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
        buttonDisclaimer = view.findViewById(R.id.buttonDisclaimer)
        freemiumDisclaimer = view.findViewById(R.id.freemiumDisclaimer)
        errorMessageView = view.findViewById(R.id.errorMessageView)

        healthCheckupsList.adapter = HealthCheckupsAdapter(context, this)
        healthCheckupsList.layoutManager = LinearLayoutManager(context)
        // Disables item animations for list updates.
        healthCheckupsList.itemAnimator = null

        swipeRefreshLayout.setColorSchemeResources(R.color.quaneza)
        swipeRefreshLayout.setOnRefreshListener { setLoading(true) }
        // The disclaimer button goes through the view model's dismiss action, not straight to the
        // dialog.
        buttonDisclaimer.setOnClickListener { viewModel.dismiss() }

        subscribeToViewModel()
    }

    override fun onDestroyView(view: View) {
        // clear, unlike dispose, leaves the CompositeDisposable usable, so a later onViewCreated
        // can add new subscriptions to it.
        disposables.clear()
        router.removeChangeListener(this)
        super.onDestroyView(view)
    }

    override fun isToolbarHidden() = true

    /**
     * Assigned in onCreateView, which must run before onAttach reads it.
     */
    private lateinit var menuButton: View

    // endregion

    // region Navigation
    override fun onChangeCompleted(to: Controller?, from: Controller?, isPush: Boolean, container: ViewGroup, handler: ControllerChangeHandler) {
        // A change that ends on this controller, or on no controller, restores the title. Any
        // other destination gets the toolbar menu cleared.
        if (to is HealthCheckupsController || to == null) {
            setTitleRes(R.string.Profile_HealthCheckups)
        } else {
            getOwnerScreen()?.getToolbar()?.clearMenu()
        }
    }

    /**
     * Nothing is needed when a change starts; the listener interface requires the method.
     */
    override fun onChangeStarted(to: Controller?, from: Controller?, isPush: Boolean, container: ViewGroup, handler: ControllerChangeHandler) { }
    // endregion
}
