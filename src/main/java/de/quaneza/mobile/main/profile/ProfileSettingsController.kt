/*
 * Builds the profile settings screen as a master list with a detail pane. The first init block
 * creates the view model from a MenuProvider and builds the onboarding cleaner. The second init
 * block stores an optional deep link action. onViewReady creates the adapter and subscribes, and
 * each state the view model emits is turned into ProfileItems for the list. A selected row is
 * identified by its icon resource and opens a detail controller, a fragment, a web page, a dialog
 * or an outside page. onDestroyView disposes the subscription and dismisses any open dialog.
 */
package de.quaneza.mobile.main.profile

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.FeedbackProposalEvent
import de.quaneza.mobile.analytics.events.OnboardingStartEvent
import de.quaneza.mobile.analytics.events.ProfileTariffsEvent
import de.quaneza.mobile.analytics.events.RatingFeedbackEvent
import de.quaneza.mobile.pin2.FeatureFlags
import de.quaneza.mobile.onboarding.OnboardingPrefsCleaner
import de.quaneza.mobile.onboarding.OnboardingShownUseCase
import de.quaneza.mobile.data.profile.MenuProvider
import de.quaneza.mobile.data.profile.MenuProvider.MenuItem2 as MenuItem
import de.quaneza.mobile.data.profile.ProfileSettingsViewModel
import de.quaneza.mobile.di.ServiceLocator
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.main.MasterDetailController
import de.quaneza.mobile.support.AlertDialogBuilder
import de.quaneza.mobile.support.StickyHeaderDecoration
import de.quaneza.mobile.deeplink.DeepLink
import de.quaneza.mobile.support.openAccountPage
import de.quaneza.mobile.support.openProposalRating
import de.quaneza.mobile.deeplinks.util.controllerContext
import de.quaneza.mobile.tariff.TariffFragment

class ProfileSettingsController(deepLink: DeepLink? = null) : MasterDetailController(), ProfileActionListener {

    /**
     * Built once in init, so it outlives view rebuilds; onDestroyView calls refresh on it each
     * time the view goes away.
     */
    private val interactor: ProfileSettingsViewModel
    private val logoutHandler: OnboardingPrefsCleaner
    /**
     * Set only from the deep link in the second init block and reset by clearPendingAction once a
     * state reports canHandleAction.
     */
    private var pendingAction: String? = null
    private var pendingActionId: Int? = null
    private lateinit var adapter: ProfileMasterAdapter
    private var subscription: io.reactivex.disposables.Disposable? = null
    /**
     * Holds the features dialog that is currently open. A second tap can then dismiss the earlier
     * dialog, and onDestroyView can close it.
     */
    private var dialog: Dialog? = null
    override val routeName: String = "profile_settings"

    init {
        val serviceLocator = ServiceLocator()
        val menuProvider = MenuProvider(serviceLocator, FeatureFlags)
        interactor = ProfileSettingsViewModel(menuProvider)

        val interactionsTracker = ServiceLocator2.provideInteractionsRecorder()
        val onboardingShownUseCase =
            OnboardingShownUseCase(ServiceLocator2.provideInteractionsRecorder())
        val featureHintList = ServiceLocator2.featureHintList()
        val allProfileValues = ServiceLocator2.getAllProfileValues()
        // In this class, logoutHandler is used only by the OK button of the features dialog, which
        // calls clearOnboarding.
        logoutHandler = OnboardingPrefsCleaner(
            interactionsTracker,
            onboardingShownUseCase,
            featureHintList,
            allProfileValues
        )
    }

    init {
        deepLink?.let { dl ->
            pendingAction = dl.action
            // A missing id, or one that is not a number such as "abc", gives null instead of
            // throwing.
            pendingActionId = dl.id?.toIntOrNull()
        }
    }

    private fun clearPendingAction() {
        // If nothing is pending there is nothing to reset; otherwise the action and its id are
        // always cleared together.
        if (pendingAction == null) return
        pendingAction = null
        pendingActionId = null
    }

    /**
     * Called from onViewReady. Any earlier subscription has dispose() called on it before the field is
     * overwritten, so its reference is not lost when the view is rebuilt.
     */
    private fun subscribeToProfile() {
        subscription?.dispose()
        // adapter is lateinit and is assigned in onViewReady just before this call. Every emitted
        // state replaces the whole list.
        subscription = interactor.getState().subscribe { state ->
            adapter.setItems(state.items.toSettingsItems())
            if (state.canHandleAction) clearPendingAction()
        }
        // load is called after subscribing, so the state it produces reaches the callback above.
        interactor.load()
    }

    /**
     * The when is used as a value, so it must be exhaustive: a new MenuItem will not compile until
     * it is mapped here. The icon also identifies the item in onItemSelected, so each one must
     * be unique.
     */
    private fun List<MenuItem>.toSettingsItems(): List<ProfileItem> =
        map {
            when (it) {
                // ABOUT gets icon 0, which matches no branch in onItemSelected, so selecting it
                // does nothing there.
                MenuItem.ABOUT ->
                    ProfileItem(0, R.string.Profile_About)
                MenuItem.NOTIFICATION ->
                    ProfileItem(R.drawable.ic_profile_notification, R.string.Profile_Notifications)
                MenuItem.LANGUAGE ->
                    ProfileItem(R.drawable.ic_profile_language, R.string.Profile_Language)
                MenuItem.CONSENTS ->
                    ProfileItem(R.drawable.ic_profile_consents, R.string.Profile_Consents)
                MenuItem.PASSWORD ->
                    ProfileItem(R.drawable.ic_profile_password, R.string.Profile_Password)
                MenuItem.PIN ->
                    ProfileItem(R.drawable.ic_profile_passcode, R.string.Profile_Passcode)
                MenuItem.SCREENSHOTS ->
                    ProfileItem(R.drawable.ic_profile_screenshot, R.string.Profile_Screenshot)
                MenuItem.ONBOARDING ->
                    ProfileItem(R.drawable.ic_profile_features, R.string.Profile_Features)
                // Items that share a section carry the same section title: RATING and
                // FEEDBACK use Profile_Feedback, and TARIFF_LIST, PRIVACY, IMPRINT and LICENSES
                // use Profile_About.
                MenuItem.RATING ->
                    ProfileItem(R.drawable.ic_profile_rating, R.string.Profile_Feedback, R.string.Profile_RateApp)
                MenuItem.FEEDBACK ->
                    ProfileItem(R.drawable.ic_profile_feedback_app, R.string.Profile_Feedback, R.string.Profile_FeedbackApp)
                MenuItem.TARIFF_LIST ->
                    ProfileItem(R.drawable.ic_profile_tariff, R.string.Profile_About, R.string.Tariff_TariffsTitle)
                MenuItem.PRIVACY ->
                    ProfileItem(R.drawable.ic_profile_privacy, R.string.Profile_About, R.string.Profile_Privacy)
                MenuItem.IMPRINT ->
                    ProfileItem(R.drawable.ic_profile_imprint, R.string.Profile_About, R.string.Profile_Imprint)
                MenuItem.LICENSES ->
                    ProfileItem(R.drawable.ic_profile_licenses, R.string.Profile_About, R.string.Profile_Licenses)
            }
        }

    private fun openFeedbackApp() {
        AnalyticsTracker.getInstance(getApplicationContext()).logEvent(FeedbackProposalEvent())

        // The controller must be attached to a context here; the !! throws if controllerContext is
        // null.
        val context = controllerContext!!
        openProposalRating(context, null)
    }

    override fun applyShowTransition() {
        super.applyShowTransition()
        getToolbar().setTitleVisible(true)
    }

    override fun createDetailBackgroundView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.profile_empty_view, container, false)
    }

    override fun createMasterView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.profile_master_settings_controller, container, false)
    }

    override fun createTitleView(inflater: LayoutInflater, container: ViewGroup): View {
        val titleView =
            inflater.inflate(R.layout.toolbar_detail_title, container, false) as TextView
        titleView.setText(R.string.Profile_Settings_Title)
        return titleView
    }

    /**
     * Once the detail pane is hidden, the toolbar shows the settings title again.
     */
    override fun onDetailVisibilityChanged(visible: Boolean) {
        super.onDetailVisibilityChanged(visible)
        if (!visible) {
            getToolbar().setDetailTitle(R.string.Profile_Settings_Title)
            getToolbar().setTitleVisible(true)
        }
    }

    override fun handleBack(): Boolean {
        var result = super.handleBack()

        // If the base class does not consume back, the router root is replaced with the profile
        // master screen using fade transitions. This method therefore always returns true.
        if (!result) {
            // Fall back to the profile master screen.
            getRouter().setRoot(RouterTransaction.with(ProfileMasterController()).pushChangeHandler(FadeChangeHandler()).popChangeHandler(FadeChangeHandler()))
            result = true
        }

        return result
    }

    override fun openScreen(context: Context) {
        val intent = Intent()
        // The activity is named only by a string, so nothing checks it at compile time.
        // startActivity can resolve it only if that class is declared in the app.
        intent.setClassName(context, "de.quaneza.debugscreen.DebugScreenActivity")
        startActivity(intent)
    }

    override fun setupViews() {
        // Left blank intentionally. Everything is done in onViewReady method
    }

    /**
     * itemId is the icon resource set in toSettingsItems; an id with no branch here is ignored.
     */
    override fun onItemSelected(itemId: Int) {
        when (itemId) {
            R.drawable.ic_profile_notification -> showDetail(NotificationsController())
            R.drawable.ic_profile_language -> {
                showDetail(LanguageController())
            }
            R.drawable.ic_profile_consents -> {
                showDetail(ProfileConsentsController())
            }
            R.drawable.ic_profile_password -> {
                showDetail(PasswordChangeController())
            }
            R.drawable.ic_profile_passcode -> {
                showDetail(PinChangeController())
            }
            R.drawable.ic_profile_screenshot -> {
                showDetail(ScreenshotController())
            }
            R.drawable.ic_profile_features -> {
                // Features hint has been clicked
                val context = controllerContext!!
                val dialogBuilder = AlertDialogBuilder(context)
                // The previous dialog is dismissed before the new one replaces the field, so
                // repeated taps leave only one dialog open.
                dialog?.dismiss()
                dialog = dialogBuilder.setTitle(R.string.Profile_Features).setMessage(R.string.Profile_Features_Prompt)
                    .setPositiveButton(
                        R.string.App_OK
                    ) { _, _ ->
                        logoutHandler.clearOnboarding()
                        AnalyticsTracker.getInstance(dialogBuilder.context)
                            .logEvent(OnboardingStartEvent("ok"))
                    }.setNegativeButton(R.string.App_Cancel) { _, _ ->
                        dialog?.cancel()
                    }.setOnCancelListener { AnalyticsTracker.getInstance(dialogBuilder.context)
                        .logEvent(OnboardingStartEvent("cancel")) }
                    .show()
            }
            R.drawable.ic_profile_tariff -> {
                showFragmentDetail(TariffFragment.newInstance(false))
                AnalyticsTracker.getInstance(getApplicationContext()).logEvent(ProfileTariffsEvent())
            }
            R.drawable.ic_profile_rating -> {
                // Without a context no page is opened, but the rating event is still logged.
                controllerContext?.let(::openAccountPage)
                AnalyticsTracker.getInstance(getApplicationContext()).logEvent(RatingFeedbackEvent())
            }
            R.drawable.ic_profile_feedback_app -> openFeedbackApp()
            R.drawable.ic_profile_privacy -> {
                showDetail(
                    ProfileWebController.createFromResources(
                        controllerContext, R.string.App_PrivacyURL, R.string.Profile_Privacy,
                        switchStatusBarToDark = true
                    )
                )
            }
            R.drawable.ic_profile_licenses -> {
                showDetail(LicensesController())
            }
            R.drawable.ic_profile_imprint -> {
                showDetail(
                    ProfileWebController.createFromResources(
                        controllerContext, R.string.App_ImprintURL, R.string.Profile_Imprint,
                        switchStatusBarToDark = true
                    )
                )
            }
        }
    }

    override fun onViewReady(view: View, context: Context) {
        val listView = view.findViewById<RecyclerView>(R.id.profileSettingsRecyclerView)

        getToolbar().setTitleVisible(true)

        // The adapter must exist before subscribeToProfile, because the first emitted state is
        // written into it.
        adapter = ProfileMasterAdapter(context, this).also { listView.setAdapter(it) }
        listView.addItemDecoration(StickyHeaderDecoration())
        subscribeToProfile()
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        // The view model is refreshed, updates stop reaching this view's adapter, and the dialog
        // is closed so it does not outlive the view.
        interactor.refresh()
        subscription?.dispose()
        dialog?.dismiss()
    }
}
