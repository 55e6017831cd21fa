/*
 * Drives the profile master screen: a lazily built ProfilePresenter's state stream is rendered
 * into the greeting title, the tariff card slider, the deductible counter, the category list and
 * the referral toolbar icon, and its transition stream is turned into detail screens. Both
 * subscriptions start in onViewReady after every lateinit view and adapter is assigned, because
 * the state handlers write to them straight away. Profiles are refreshed on every attach and on
 * swipe, and a change of the shared active profile triggers a reload. A deep-link action is held
 * until the first Success state, then run once and cleared; while it is pending, hints are not
 * queued. Hints are queued per Success and shown after a short delay once the tariff slider has
 * finished its layout.
 */
package de.quaneza.mobile.main.profile

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.CheckupListEvent
import de.quaneza.mobile.analytics.events.FaqOpenEvent
import de.quaneza.mobile.analytics.events.ProfileHealthXEvent
import de.quaneza.mobile.analytics.events.ProfilePersonalDataEvent
import de.quaneza.mobile.analytics.events.ProfilePremiumEvent
import de.quaneza.mobile.analytics.events.ProfileReferralEvent
import de.quaneza.mobile.analytics.events.ProfileSwitchEvent
import de.quaneza.mobile.analytics.events.ProfileTariffBenefitsEvent
import de.quaneza.mobile.analytics.events.ProfileTariffsEvent
import de.quaneza.mobile.core.DefaultSchedulers
import de.quaneza.mobile.pin2.FeatureFlags
import de.quaneza.mobile.data.deductible.DeductibleLoader
import de.quaneza.mobile.data.healthx.HealthXScreenResolver
import de.quaneza.mobile.data.profile.CampaignOngoingChecker
import de.quaneza.mobile.data.profile.GetProfileItemsUseCase
import de.quaneza.mobile.data.profile.MultipleProfilesUseCase
import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.data.profile.ProfilePresenter
import de.quaneza.mobile.data.profile.ProfilePresenter.ProfileState
import de.quaneza.mobile.data.profile.ProfilePresenter.ProfileTransition
import de.quaneza.mobile.data.profile.ProfileSelectionState
import de.quaneza.mobile.data.profile.ProfileSelectionViewModel
import de.quaneza.mobile.data.profile.ProfileTariff
import de.quaneza.mobile.data.profile.ReferralCampaignStateUseCase
import de.quaneza.mobile.data.profile.ReferralCampaignStateUseCase.ReferralCampaignState
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.di.ServiceLocator3
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.healthcheckups.HealthCheckupsController
import de.quaneza.mobile.healthx.HealthXController
import de.quaneza.mobile.hint.HintQueue
import de.quaneza.mobile.main.MasterDetailController
import de.quaneza.mobile.main.profile.addchild.AddChildController
import de.quaneza.mobile.main.profile.faq.FaqController
import de.quaneza.mobile.main.profile.selector.Callback
import de.quaneza.mobile.main.profile.selector.ProfileSelectorSheet
import de.quaneza.mobile.support.GreetingHelper
import de.quaneza.mobile.support.KeyboardUtils
import de.quaneza.mobile.deeplink.DeepLink
import de.quaneza.mobile.navigation.wrapFragment
import de.quaneza.mobile.deeplinks.util.copyToClipboard
import de.quaneza.mobile.deeplinks.util.controllerContext
import de.quaneza.mobile.deeplinks.util.getThemeColorResId
import de.quaneza.mobile.deeplinks.util.hide
import de.quaneza.mobile.deeplinks.util.setVisible
import de.quaneza.mobile.tariff.TariffFragment
import de.quaneza.mobile.widget.AnimatedVector
import de.quaneza.mobile.widget.DeductibleCounterView
import de.quaneza.mobile.widget.MessageView
import de.quaneza.mobile.widget.PageIndicatorDecoration
import de.quaneza.mobile.widget.SliderView

/**
 * Profile overview showing the active profile's tariffs, deductible and profile items.
 */
class ProfileMasterController(deepLink: DeepLink? = null) :
    MasterDetailController(),
    SwipeRefreshLayout.OnRefreshListener {

    override val routeName = "profile"

    /**
     * Shared selection model from the service locator; changeActiveProfile in the profile sheet
     * writes to it, and its later emissions reach onActiveProfileChanged, which reloads the
     * presenter.
     */
    private val activeProfileViewModel: ProfileSelectionViewModel =
        ServiceLocator3.profileSelectionViewModel()
    /**
     * Built on first access (createViewModels or onViewReady) and reused afterwards, so the state
     * and transition subscriptions, item clicks, refreshes and reloads all talk to the same
     * presenter instance.
     */
    private val viewModel by lazy {
        ProfilePresenter(
            getMultipleProfilesUseCase = MultipleProfilesUseCase(
                profileInteractor = ServiceLocator2.provideProfileInteractor(),
                schedulers = DefaultSchedulers()
            ),
            deductibleUseCase = DeductibleLoader(
                deductibleInteractor = ServiceLocator2.provideDeductibleInteractor(),
                profileInteractor = ServiceLocator2.provideProfileInteractor()
            ),
            healthXUseCase = HealthXScreenResolver(),
            getProfileItemsUseCase = GetProfileItemsUseCase(),
            referralStateUseCase = ReferralCampaignStateUseCase(
                CampaignOngoingChecker(FeatureFlags),
                ServiceLocator2.provideInteractionsRecorder(),
                R.string.inter_view_profile_master
            )
        )
    }
    /**
     * Filled by showHints, drained by showIfNeeded after the slider's layout, and reset on detach.
     */
    private val hintQueue = HintQueue()

    private lateinit var profileNameView: TextView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var profileMasterRecyclerView: RecyclerView
    private lateinit var profileTariffCardRecyclerView: RecyclerView
    private lateinit var deductibleCounter: DeductibleCounterView
    private lateinit var profileMasterErrorMessage: MessageView
    /**
     * Nullable because findViewById may not find the icon in the menu layout;
     * updateReferralAnimation returns early while it is null.
     */
    private var referralAnimation: AnimatedVector? = null

    /**
     * Assigned in onViewReady; onStateChanged uses adapter for every state, so no state may be
     * delivered before onViewReady runs.
     */
    private lateinit var adapter: CategoryAdapter
    private lateinit var tariffAdapter: ProfileTariffAdapter

    // Action requested by the deep link, handled once the profile has loaded
    private var pendingAction: String? = deepLink?.action

    override fun createDetailBackgroundView(inflater: LayoutInflater, container: ViewGroup): View = inflater.inflate(R.layout.profile_empty_view, container, false)

    override fun createMasterView(inflater: LayoutInflater, container: ViewGroup): View = inflater.inflate(R.layout.profile_master_controller, container, false)

    override fun createViewModels(): List<LegacyView> = listOf(viewModel)

    override fun createMenuView(inflater: LayoutInflater, toolbar: ViewGroup): View? {
        val menu = inflater.inflate(R.layout.profile_toolbar_settings_menu, toolbar, false)
        // Hides the keyboard, then asks the presenter for the profile settings screen.
        menu.findViewById<View>(R.id.toolbarSettings).setOnClickListener {
            dismissKeyboardAndPop()
        }
        val animatedVector = menu.findViewById<AnimatedVector>(R.id.toolbarReferral)
        referralAnimation = animatedVector
        // Clicking the referral icon asks the presenter for a refresh.
        animatedVector?.setOnClickListener {
            viewModel.onRefreshRequested()
        }
        return menu
    }

    override fun createTitleView(inflater: LayoutInflater, container: ViewGroup): View = inflater.inflate(R.layout.profile_controller_title, container, false)

    override fun onViewReady(view: View, context: Context) {
        // ui
        profileNameView = titleView.findViewById(R.id.profileMasterName)
        swipeRefresh = view.findViewById(R.id.swipeRefresh)
        profileMasterRecyclerView = view.findViewById(R.id.profileMasterRecyclerView)
        profileTariffCardRecyclerView = view.findViewById(R.id.profileCardList)
        deductibleCounter = view.findViewById(R.id.deductibleCounter)
        profileMasterErrorMessage = view.findViewById(R.id.profileMasterErrorMessage)

        swipeRefresh.setColorSchemeResources(R.color.quaneza)
        // The controller itself is the listener, so a swipe goes through onRefresh and refreshes
        // with sendEvent = true.
        swipeRefresh.setOnRefreshListener(this)

        // adapter
        adapter = CategoryAdapter { viewModel.onItemClicked(it) }
        val linearLayoutManager = LinearLayoutManager(activity)
        profileMasterRecyclerView.layoutManager = linearLayoutManager
        profileMasterRecyclerView.adapter = adapter

        // tariff adapter
        tariffAdapter = ProfileTariffAdapter(
            onProfileCardClick = { openTariffDetail(it) },
            onInsuranceClick = { it.copyToClipboard(context, R.string.App_InsuranceNumber) }
        )
        profileTariffCardRecyclerView.adapter = tariffAdapter
        profileTariffCardRecyclerView.addItemDecoration(PageIndicatorDecoration(context, false))

        profileNameView.setOnClickListener { viewModel.onSwitchProfileClicked() }

        // Subscriptions come last, after all views and adapters exist, since the first state can
        // be handled right away.
        bindViewModel()
        observeTransitions()
    }

    override fun setupViews() {
        // Scrolls the category list back to its first item.
        profileMasterRecyclerView.smoothScrollToPosition(0)
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // Attach refreshes with sendEvent = false; only user-triggered refreshes (swipe, error
        // retry) pass true.
        refreshProfile(sendEvent = false)
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
        // Drops queued hints so they are not shown for a detached view.
        hintQueue.reset()
    }

    override fun onRefresh() {
        refreshProfile(sendEvent = true)
    }

    override fun navigateToStart() {
        super.navigateToStart()
        ServiceLocator2.provideInteractionsRecorder().recordNext(R.string.inter_view_profile_master)
    }

    private fun updateReferralAnimation(state: ProfileState) {
        // Skips all work when the menu had no referral icon.
        val animatedVector = referralAnimation ?: return
        when (state) {
            is ProfileState.Success -> {
                val referralState = state.referral
                val campaignState = referralState.animResult
                // Visibility follows referral.available; the animation only starts for
                // FIRST_TIME_SHOWN (played once) or CAMPAIGN_ONGOING (looped), and any other
                // campaign state leaves the current animation untouched.
                animatedVector.setVisible(referralState.available)
                when {
                    campaignState == ReferralCampaignState.FIRST_TIME_SHOWN &&
                        referralState.available -> {
                        animatedVector.playOnce()
                    }
                    campaignState == ReferralCampaignState.CAMPAIGN_ONGOING &&
                        referralState.available -> {
                        animatedVector.play(AnimatedVector.AnimationMode.INFINITE)
                    }
                }
            }
            else -> {
                // Loading and Error states hide the icon.
                animatedVector.hide()
            }
        }
    }

    private fun bindViewModel() {
        // Only a success handler is given here; the selection stream below routes its errors to
        // ignoreError.
        viewModel.state.subscribe(this::onStateChanged)
            .addTo(disposables)
        // skip(1) drops the first selection emitted after subscribing, so only later changes call
        // onActiveProfileChanged.
        activeProfileViewModel.observeSelection()
            .skip(1)
            .subscribe(this::onActiveProfileChanged, this::ignoreError)
            .addTo(disposables)
    }

    private fun handleTransition(transition: ProfileTransition) {
        // Each transition subtype runs exactly one opener below; PersonalInfo passes its
        // hasCoInsured flag on, and OpenReferral calls refreshSession, which logs out.
        when (transition) {
            is ProfileTransition.ProfileSwitch -> showPolicySelectionDialog()
            is ProfileTransition.OpenWebView -> openHealthXUrl()
            is ProfileTransition.OpenNativeFlow -> openHealthX()
            is ProfileTransition.OpenDeductibleDetails -> openSupport()
            is ProfileTransition.OpenPersonalData -> openAddPolicyFlow()
            is ProfileTransition.SignOut -> openTariffOptions()
            is ProfileTransition.PersonalInfo -> openPolicyDetail(transition)
            is ProfileTransition.OpenReferral -> refreshSession()
            is ProfileTransition.Refresh -> openAddPolicy()
            is ProfileTransition.OpenAddProfile -> openAddChild()
            is ProfileTransition.NavigateBack -> openFaq()
        }
    }

    private fun observeTransitions() {
        viewModel.transitions.subscribe(this::handleTransition)
            .addTo(disposables)
    }

    private fun onStateChanged(state: ProfileState) {
        when (state) {
            ProfileState.Loading -> showLoading()
            ProfileState.Error -> showError()
            is ProfileState.Success -> {
                bindProfile(state.activeProfile, state.showPremium)
                bindDeductible(state.deductible)
                // Hints are queued only when no deep-link action is pending; handlePendingAction
                // then clears it, so later Success states queue hints again.
                if (pendingAction == null) showHints(state)
                handlePendingAction()
            }
        }
        // Map profile items to view model list
        adapter.replaceItems(state.profileItems.map { it.toProfileItem() })
        updateReferralAnimation(state)
    }

    private fun onActiveProfileChanged(state: ProfileSelectionState) {
        // A switch to a non-primary profile clears the back stack when the current detail hides
        // its toolbar; the reload happens for every change.
        if (!state.activeProfile.isPrimary) {
            if (this.detailController?.isToolbarHidden() == true) {
                clearBackStack()
            }
        }
        viewModel.reload()
    }

    private fun refreshProfile(sendEvent: Boolean) {
        viewModel.refreshProfiles(sendEvent)
    }

    private fun bindProfile(profile: Profile, premiumShown: Boolean) {
        // Without a context nothing is bound and the refresh spinner keeps running.
        val context = controllerContext ?: return
        swipeRefresh.isRefreshing = false
        // The greeting resource is formatted with the profile's first name.
        val welcomeStringId = GreetingHelper.getWelcomeStringId()

        profileNameView.text = context.getString(welcomeStringId, profile.firstName)

        // A null policy number or company name is passed to the adapter as an empty string.
        val policyNumber = profile.policyNumber.orEmpty()
        val companyName = profile.company?.name.orEmpty()
        tariffAdapter.setPolicyInfo(
            policyNumber,
            premiumShown,
            companyName
        )
        tariffAdapter.setTariffs(profile.tariffs)
    }

    private fun bindDeductible(deductibleState: ProfileState.Success.DeductibleState) {
        when (deductibleState) {
            ProfileState.Success.DeductibleState.NoDeductible -> {
                deductibleCounter.hide()
            }
            is ProfileState.Success.DeductibleState.Value -> {
                // The counter is visible only when total > 0 and total - remaining >= 0; total 500
                // with remaining 200 shows 300, remaining 600 gives -100 and hides it, and total 0
                // always hides it.
                val model = DeductibleValues(deductibleState)
                deductibleCounter.setCounterValues(model)
                deductibleCounter.setVisible(model.getMaxAmount() > 0 && model.getCurrentAmount() >= 0)
            }
        }
    }

    /**
     * Queues the profile hints and shows them after a short delay.
     */
    private fun showHints(state: ProfileState.Success) {
        val ctaHint = ServiceLocator2.provideAnalyticsService().getHint("cta_button")
        // The CTA hint is queued without a reset callback; the settings and swipe hints reset
        // their hint object in theirs.
        hintQueue.enqueue(HINT_CTA_BUTTON, ctaHint)
        val featureHint = ServiceLocator2.provideAnalyticsService().getHint("profile_settings_hint")
        hintQueue.enqueue(HINT_SETTINGS, featureHint) { featureHint.reset() }
        // The swipe hint needs at least two tariffs, so a one-tariff profile queues two hints and
        // a three-tariff profile three.
        if (state.activeProfile.tariffs.size > 1) {
            val swipeHint = ServiceLocator2.provideAnalyticsService().getHint("profile_swipe_tariff_hint")
            hintQueue.enqueue(HINT_SWIPE_TARIFF, swipeHint) { swipeHint.reset() }
        }

        // Waits ANIMATION_DELAY_MS (220 ms) on the slider's handler before checking its layout.
        profileTariffCardRecyclerView.postDelayed({ scheduleHintsAfterLayout() }, ANIMATION_DELAY_MS)
    }

    /**
     * Shows the queued hints, waiting for the tariff slider's layout if one is pending.
     */
    private fun scheduleHintsAfterLayout() {
        // The delayed call may fire after the controller is being destroyed; then nothing is
        // shown.
        if (isBeingDestroyed()) return
        // With adapter updates still pending, showing is deferred to the slider's layout-completed
        // callback; the cast requires profileCardList in the layout to be a SliderView.
        if (profileTariffCardRecyclerView.hasPendingAdapterUpdates()) {
            (profileTariffCardRecyclerView as SliderView).setLayoutCompletedListener { showHintsOnLayoutComplete() }
        } else {
            // getParentController() must be non-null here, otherwise the !! throws.
            hintQueue.showIfNeeded(getParentController()!!)
        }
    }

    private fun showHintsOnLayoutComplete() {
        // Called from the slider's layout callback and, like the direct path, needs a non-null
        // parent controller.
        hintQueue.showIfNeeded(getParentController()!!)
    }

    private fun openTariffDetail(tariff: ProfileTariff) {
        // Opens the premium detail for the clicked tariff card and logs the premium event.
        showDetail(PremiumController(tariff))
        AnalyticsTracker.getInstance(controllerContext).logEvent(ProfilePremiumEvent())
    }

    private fun openPolicyDetail(coInsuredTransition: ProfileTransition.PersonalInfo) {
        showDetail(PersonalDataController(coInsuredTransition.hasCoInsured))
        AnalyticsTracker.getInstance(applicationContext).logEvent(ProfilePersonalDataEvent())
    }

    private fun openHealthX() {
        showDetail(HealthXController())
        AnalyticsTracker.getInstance(applicationContext).logEvent(ProfileHealthXEvent())
    }

    private fun openHealthXUrl() {
        val context = controllerContext
        // Requires the view to be attached; the theme's colorSurface becomes the web page's
        // toolbar color, and JavaScript is enabled.
        val colorSurface = view!!.context.getThemeColorResId(R.attr.colorSurface)

        showDetail(ProfileWebController.createFromResources(context, R.string.HealthX_Url, toolbarColor = colorSurface, toolbarIcon = R.drawable.ic_health_x_toolbar_logo, allowJs = true))
        AnalyticsTracker.getInstance(applicationContext).logEvent(ProfileHealthXEvent())
    }

    private fun openFaq() {
        // While a deep-link action is pending the first change argument is null instead of a new
        // FadeChangeHandler; otherwise both arguments get fresh instances.
        pushDetail(FaqController(), if (pendingAction == null) FadeChangeHandler() else null, FadeChangeHandler())
        AnalyticsTracker.getInstance(applicationContext).logEvent(FaqOpenEvent("profile"))
    }

    private fun openSupport() {
        showDetail(HealthCheckupsController())
        AnalyticsTracker.getInstance(applicationContext).logEvent(CheckupListEvent("profile"))
    }

    private fun openTariffOptions() {
        // The tariff fragment is wrapped into a controller and pushed with the same change-handler
        // choice as openFaq.
        pushDetail(TariffFragment.newInstance(showToolbar = false).wrapFragment(this), if (pendingAction == null) FadeChangeHandler() else null, FadeChangeHandler())
        AnalyticsTracker.getInstance(applicationContext).logEvent(ProfileTariffsEvent())
    }

    private fun openAddChild() {
        showDetail(AddChildController())
    }

    private fun openAddPolicy() {
        showDetail(ReferralController())
        AnalyticsTracker.getInstance(applicationContext).logEvent(ProfileReferralEvent())
    }

    private fun openAddPolicyFlow() {
        // Same change-handler choice as openFaq, keyed on whether a deep-link action is pending.
        pushDetail(ProfileTariffBenefitsController(), if (pendingAction == null) FadeChangeHandler() else null, FadeChangeHandler())
        AnalyticsTracker.getInstance(applicationContext).logEvent(ProfileTariffBenefitsEvent())
    }

    private fun showPolicySelectionDialog() {
        // Without an activity neither the sheet nor the switch event happens.
        val context = activity ?: return
        ProfileSelectorSheet(
            context,
            R.string.Profile_ProfileSwitch,
            listener = object : ProfileSelectorListener {
                override fun onProfile(profile: Profile) {
                    // Only updates the shared selection; the resulting emission reloads this
                    // screen through onActiveProfileChanged.
                    activeProfileViewModel.changeActiveProfile(profile)
                }
            }
        ).show()
        AnalyticsTracker.getInstance(controllerContext).logEvent(ProfileSwitchEvent())
    }

    private fun refreshSession() {
        // Logs out through the auth manager from the service locator.
        ServiceLocator2.getAuthManager().logout()
    }

    private fun showError() {
        swipeRefresh.isRefreshing = false
        // Stops the spinner and shows the error with a retry that refreshes with sendEvent = true.
        profileMasterErrorMessage.showMessageResWithListener(R.string.App_Error) { refreshProfile(sendEvent = true) }
    }

    private fun showLoading() {
        // Collapses any earlier error message before showing the spinner.
        profileMasterErrorMessage.collapse()
        swipeRefresh.isRefreshing = true
    }

    private fun dismissKeyboardAndPop() {
        KeyboardUtils.hideKeyboard(view?.rootView)
        getPresenter()?.openProfileSettings()
    }

    private fun handlePendingAction() {
        // Only "add_child" and "faq" open a screen; any other value, and null, is just cleared, so
        // a deep-link action runs at most once, on the first Success.
        when {
            pendingAction == "add_child" -> openAddChild()
            pendingAction == "faq" -> openFaq()
        }
        pendingAction = null
    }

    /**
     * Errors from the selection stream are discarded, which keeps that subscription from failing
     * without a handler.
     */
    private fun ignoreError(error: Throwable) {
    }

    companion object {

        /**
         * Keys that tell the queued hints apart in HintQueue.
         */
        private const val HINT_CTA_BUTTON = 0
        private const val HINT_SETTINGS = 1
        private const val HINT_SWIPE_TARIFF = 2

        // Delay before the queued hints are shown
        private const val ANIMATION_DELAY_MS = 220L
    }

    /**
     * Adapts a DeductibleState.Value state to the counter view's contract; nothing is cached, each call
     * reads the state.
     */
    private class DeductibleValues(
        private val state: ProfileState.Success.DeductibleState.Value
    ) : DeductibleCounterView.DeductibleContract {

        override fun getCurrentAmount(): Int {
            // Current amount is the used part: total 1000 with remaining 250 gives 750.
            return getMaxAmount() - state.remaining
        }

        override fun getMaxAmount(): Int {
            return state.total
        }
    }
}
