/*
 * Shows the user's tariff benefits grouped by category, with a toolbar subtitle listing the
 * tariffs and a search button. A BenefitsViewModel supplies a state stream, which drives the
 * refresh spinner, the error view and the list, and an event stream, whose Close transition pushes
 * BenefitsSearchController. Views are bound in onViewCreated before either stream is subscribed,
 * and both subscriptions end with the view's disposables. Each attach requests benefits without
 * forcing, while swipe-to-refresh and error retry pass true.
 */
package de.quaneza.mobile.main.profile

import android.content.Context
import android.graphics.drawable.InsetDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelLazy
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.ControllerChangeType
import com.bluelinelabs.conductor.RouterTransaction
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.ProfileTariffSearchEvent
import de.quaneza.mobile.data.profile.benefits.BenefitsViewModel
import de.quaneza.mobile.data.profile.benefits.BenefitsViewModel.Transition2 as Transition
import de.quaneza.mobile.data.profile.benefits.BenefitsViewModel.ViewState
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.di.ServiceLocator3
import de.quaneza.mobile.hint.Hint
import de.quaneza.mobile.main.TitledLayoutController
import de.quaneza.mobile.support.SlideTransition
import de.quaneza.mobile.deeplinks.util.viewModelFor
import de.quaneza.mobile.deeplinks.util.show
import de.quaneza.mobile.widget.MessageView
import io.reactivex.disposables.Disposable

class ProfileTariffBenefitsController @JvmOverloads constructor(
    args: Bundle? = null
) : TitledLayoutController(args, R.layout.profile_tariff_benefits_controller) {

    private val screenName = "tariff_benefits"
    override val trackingName: String get() = screenName

    private lateinit var titleTextView: TextView
    private lateinit var subTitleTextView: TextView
    private lateinit var searchBtn: ImageView
    private lateinit var benefitsRecyclerView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var errorMessageView: MessageView
    /**
     * Looked up lazily under the tariff_benefits_search key, so it is first touched when a result
     * arrives or on detach.
     */
    private val searchUi: Hint by lazy { ServiceLocator2.provideAnalyticsService().getHint("tariff_benefits_search") }
    /**
     * The view model is obtained through viewModelFor from the profile settings view model
     * factory.
     */
    private val viewModel: BenefitsViewModel by viewModelFor { ServiceLocator3.profileSettingsViewModelFactory(this) }
    private var subscription: Disposable? = null

    override fun onAttach(view: View) {
        super.onAttach(view)
        // Passes false here; only the user-driven reloads in this controller pass true.
        viewModel.loadBenefits(false)
    }

    override fun onViewCreated(view: View, context: Context) {
        benefitsRecyclerView = view.findViewById(R.id.benefitsRecyclerView)
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
        errorMessageView = view.findViewById(R.id.errorMessageView)

        val title = context.getString(R.string.Profile_Card_ViewTariffDetails)
        setupToolbar(context, title)

        // This must be set before observing, because the result branch casts the adapter to
        // BenefitCategoryAdapter.
        benefitsRecyclerView.adapter = BenefitCategoryAdapter()

        val divider = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        // Without resources the inset falls back to 0 pixels on both sides.
        val paddingPx = resources?.getDimensionPixelSize(R.dimen.benefits_padding) ?: 0
        val drawable = ContextCompat.getDrawable(context, R.drawable.ic_list_divider)
        // The inset shortens the divider only at the left and right, e.g. a 16 px padding leaves
        // 16 px blank at each end.
        divider.setDrawable(InsetDrawable(drawable, paddingPx, 0, paddingPx, 0))
        benefitsRecyclerView.addItemDecoration(divider)
        swipeRefreshLayout.setColorSchemeResources(R.color.quaneza)
        // A swipe forces a reload with true, and the spinner then follows the Loading state below.
        swipeRefreshLayout.setOnRefreshListener { viewModel.loadBenefits(true) }

        observeViewModel()
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        subscription?.dispose()
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
        // Resets the search hint on every detach, so showIfNeeded can act again on the next
        // result.
        searchUi.reset()
    }

    /**
     * Both subscriptions are added to destroyViewDisposables, so they live only as long as this
     * view, and their handlers use views bound in onViewCreated.
     */
    private fun observeViewModel() {
        viewModel.getState().subscribe { state ->
            swipeRefreshLayout.isRefreshing = state is ViewState.Loading

            // Any non-error state, including Loading, collapses the error view.
            when (state) {
                is ViewState.ErrorState -> showError()
                else -> errorMessageView.collapse()
            }

            when (state) {
                is ViewState.ResultState -> {
                    val result = state.result

                    // The subtitle exists only when setupToolbar found an owner screen, hence the
                    // initialization check.
                    if (::subTitleTextView.isInitialized) {
                        // Tariffs labelled A and B give "A, B", kept to a single line with a
                        // trailing ellipsis.
                        subTitleTextView.text = result.tariffsList.joinToString(separator = ", ") { tariff -> tariff.label }
                        subTitleTextView.maxLines = 1
                        subTitleTextView.isSingleLine = true
                        subTitleTextView.ellipsize = TextUtils.TruncateAt.END
                        subTitleTextView.show()
                    }
                    // The search hint is offered only once results have arrived.
                    searchUi.showIfNeeded(this)

                    val adapter = benefitsRecyclerView.adapter as BenefitCategoryAdapter
                    adapter.categories = result.benefitsList
                }
                else -> Unit
            }
        }.addTo(destroyViewDisposables)

        // Close is the only transition handled here; the search button raises it through
        // dismissTransition.
        viewModel.getEvents().subscribe { transition ->
            when (transition) {
                is Transition.Close -> {
                    val searchController = BenefitsSearchController()
                    // The search screen's target is this controller's parent, not this controller.
                    searchController.targetController = this.parentController

                    searchController.addLifecycleListener(object : Controller.LifecycleListener() {
                        override fun onChangeEnd(controller: Controller, changeHandler: ControllerChangeHandler, changeType: ControllerChangeType) {
                            // Reloads only when the search screen is popped and destroyed, not
                            // when another screen merely covers it.
                            if (changeType == ControllerChangeType.POP_EXIT && controller.isBeingDestroyed) {
                                viewModel.loadBenefits(false)
                            }
                        }
                    })

                    router.pushController(RouterTransaction.with(searchController)
                            .pushChangeHandler(SlideTransition())
                            .popChangeHandler(SlideTransition())
                    )
                }
            }
        }.addTo(destroyViewDisposables)
    }

    private fun setupToolbar(inflateContext: Context, title: String) {
        // Without an owner screen no toolbar content is built, so the title, subtitle and search
        // button stay uninitialized.
        val ownerScreen = getOwnerScreen() ?: return

        val toolbar = ownerScreen.getToolbar()
        val titleContainer = LayoutInflater.from(inflateContext).inflate(R.layout.toolbar_two_line, toolbar, false)
        titleTextView = titleContainer.findViewById(R.id.twoLineTitle)
        subTitleTextView = titleContainer.findViewById(R.id.twoLineSubtitle)
        titleTextView.text = title

        // The root view of benefits_toolbar_menu must be an ImageView for this cast.
        searchBtn = LayoutInflater.from(inflateContext).inflate(R.layout.benefits_toolbar_menu, toolbar, false) as ImageView
        searchBtn.setOnClickListener {
            @Suppress("DEPRECATION")
            AnalyticsTracker.getInstance(inflateContext).logEvent(ProfileTariffSearchEvent())
            // Logs the search tap, then asks the view model for its Close transition, which the
            // events subscription turns into the push.
            viewModel.dismissTransition()
        }

        toolbar.setTitle(titleContainer)
        toolbar.setMenu(searchBtn)
    }

    private fun showError() {
        // The error message offers a retry that forces a reload.
        errorMessageView.showMessageResWithListener(R.string.App_Error) { viewModel.loadBenefits(true) }
    }

}
