package de.quaneza.mobile.main

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.ProfileLongClickEvent
import de.quaneza.mobile.core.DefaultSchedulers
import de.quaneza.mobile.main2.BottomItem
import de.quaneza.mobile.main2.BottomItemsViewModel
import de.quaneza.mobile.main2.MainTab
import de.quaneza.mobile.main2.MainViewModel
import de.quaneza.mobile.main2.ProfileSelection
import de.quaneza.mobile.data.documents.filter.FilterDocumentPresenter
import de.quaneza.mobile.data.documents.filter.GetContractStartDate
import de.quaneza.mobile.data.documents.filter.GetFilterCategoriesUseCase
import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.data.profile.ProfileSelectionViewModel
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.di.ServiceLocator3
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.main.chat.ChatMasterController
import de.quaneza.mobile.main.documents.DocumentsController
import de.quaneza.mobile.main.profile.ProfileSelectorListener
import de.quaneza.mobile.main.profile.ProfileMasterController
import de.quaneza.mobile.main.profile.selector.ProfileSelectorSheet
import de.quaneza.mobile.main.profile.ProfileSettingsController
import de.quaneza.mobile.main.timeline.TimelineMasterController
import de.quaneza.mobile.support.KeyboardUtils
import de.quaneza.mobile.support.Navigator
import de.quaneza.mobile.deeplink.DeepLink
import de.quaneza.mobile.deeplinks.util.getControllerContext
import de.quaneza.mobile.deeplinks.util.isDrawerOpenSafe
import de.quaneza.mobile.deeplinks.util.tryCloseDrawer
import de.quaneza.mobile.widget.InsetFrameLayout
import de.quaneza.mobile.widget.ProfileSnackbar
import de.quaneza.mobile.widget.TrackedBottomSheetDialog
import de.quaneza.mobile.widget.ViewModelController
import de.quaneza.mobile.widget.bottomnavigation.ActionSheet
import de.quaneza.mobile.widget.bottomnavigation.BottomNavigationView
import de.quaneza.mobile.widget.bottomnavigation.ProfileBottomItem

class BaseMainController @JvmOverloads constructor(
    val deepLink: ProfileSelection? = null,
    args: Bundle? = null
) : ViewModelController(args, R.layout.main_controller), BottomNavigationView.OnMenuItemClickListener {

    private var title: String? = null
    private lateinit var bottomNavigationView: BottomNavigationView
    private lateinit var mainContainer: InsetFrameLayout
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var drawerContent: ViewGroup
    private var currentDialog: TrackedBottomSheetDialog? = null
    private var bottomNavAnimator: ViewPropertyAnimator? = null
    private lateinit var mainRouter: Router
    private val subscriptions = InAppReviewHelper()

    /**
     * LazyThreadSafetyMode.NONE does no locking, so the first access must not race across threads.
     */
    private val mainViewModel: MainViewModel by lazy(LazyThreadSafetyMode.NONE) {
        ServiceLocator3.mainViewModel()
    }

    private val bottomNavigationViewModel: BottomItemsViewModel by lazy(LazyThreadSafetyMode.NONE) {
        ServiceLocator3.bottomItemsViewModel()
    }

    private val documentsViewModel: FilterDocumentPresenter by lazy(LazyThreadSafetyMode.NONE) {
        FilterDocumentPresenter(
            GetContractStartDate(
                ServiceLocator2.provideProfileInteractor(),
                DefaultSchedulers()
            ), GetFilterCategoriesUseCase(
                ServiceLocator2.provideProfileInteractor(),
                DefaultSchedulers()
            )
        )
    }

    private val activeProfileViewModel: ProfileSelectionViewModel by lazy(LazyThreadSafetyMode.NONE) {
        ServiceLocator3.profileSelectionViewModel()
    }

    private fun subscribeBottomNavigation() {
        activeProfileViewModel.observeSelection()
            .doOnNext {
                // take(1) below ends the chain after the first selection, so this update, the
                // snackbar and markAllSeen run once per subscription. Every itemsStream emission
                // subscribes again, which refreshes the profile item after setItems has rebuilt
                // the bar.
                val profileBottomNav = bottomNavigationView.getItemViewAt(TAB_PROFILE)
                // The profile slot is only updated when it holds a ProfileBottomItem.
                if (profileBottomNav is ProfileBottomItem) {
                    profileBottomNav.update(
                        it.activeProfile,
                        it.profileList.indexOf(it.activeProfile)
                    )
                }
            }
            .take(1) // emit first value when entering
            .subscribe({
                bottomNavigationViewModel.markAllSeen()
                // Requires the controller to be attached to an activity, or this throws.
                val rootView = activity!!.findViewById<ViewGroup>(R.id.rootCoordinator)
                val index = it.profileList.indexOf(it.activeProfile)
                ProfileSnackbar.create(rootView, it.activeProfile, index).apply {
                    // Lifts the snackbar by the bar height plus spacing so it sits above the
                    // bottom navigation.
                    val bottomPadding =
                        resources!!.getDimension(R.dimen.bottom_bar_height) + resources!!.getDimension(
                            R.dimen.controller_spacing
                        )
                    setBottomMargin(bottomPadding)
                }
            }, DebugLog::logException)
            .addTo(destroyViewDisposables)

        bottomNavigationViewModel.unreadStream
            .subscribe {
                DebugLog.debug("Unread update ${it.events} ${it.chats} ${it.documents}")
                // A count above zero shows the dot, and zero or less clears it. Each tab is set on
                // every emission, so a stale dot cannot remain.
                listOf(
                    TAB_TIMELINE to it.events,
                    TAB_CHAT to it.chats,
                    TAB_DOCUMENTS to it.documents
                ).forEach { (pos, count) ->
                    if (count > 0) bottomNavigationView.setIndicatorAt(pos)
                    else bottomNavigationView.clearIndicatorAt(pos)
                }
            }.addTo(destroyViewDisposables)
    }

    /**
     * Finds the root pushed by pushController through its tag.
     */
    private val currentController: Controller?
        get() = mainRouter.getControllerWithTag(CURRENT_CONTROLLER_TAG)

    fun isDrawerOpen() = drawerLayout.isDrawerOpenSafe(drawerContent)

    /**
     * Children handle back first. If none does, any tab other than the timeline returns to the
     * timeline. On the timeline, false is returned so the host can handle back.
     */
    override fun handleBack(): Boolean {
        var handled = super.handleBack();
        if (!handled && !isBeingDestroyed()) {
            if (bottomNavigationView.getSelectedIndex() != TAB_TIMELINE) {
                mainViewModel.resetToTimeline()
                handled = true
            }
        }
        return handled
    }

    fun openProfileSettings() {
        mainViewModel.selectTab(MainTab.PROFILE_SETTINGS)
    }

    fun showDrawer() {
        drawerContent.visibility = View.VISIBLE
        drawerLayout.openDrawer(drawerContent)
    }

    override val trackingName: String? get() = title

    fun clearDrawerContent() {
        openDrawer()
        drawerContent.removeAllViews()
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        bottomNavigationViewModel.markAllSeen()
    }

    override fun onViewCreated(view: View, context: Context) {
        super.onViewCreated(view, context)

        bottomNavigationView = view.findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        mainContainer = view.findViewById<InsetFrameLayout>(R.id.mainContainer)
        drawerLayout = view.findViewById<DrawerLayout>(R.id.rootDrawer)
        drawerContent = view.findViewById<ViewGroup>(R.id.drawerContent)

        drawerLayout.setScrimColor(ContextCompat.getColor(context, R.color.text_primary_40))

        bottomNavigationView.setOnMenuItemClickListener(this)
        // Long press is consumed only when there are several profiles. Otherwise false lets the
        // normal click handling run.
        bottomNavigationView.setOnLongClickListener(TAB_PROFILE) {
            if (activeProfileViewModel.hasMultipleProfiles) {
                // Any open sheet is dismissed first so that only one dialog exists at a time.
                currentDialog?.dismiss()
                currentDialog = ProfileSelectorSheet(
                    getControllerContext()!!,
                    R.string.Profile_ProfileSwitch,
                    listener = object : ProfileSelectorListener {
                        override fun onProfile(profile: Profile) {
                            activeProfileViewModel.changeActiveProfile(profile)
                        }
                    })
                (currentDialog as ProfileSelectorSheet).show()
                AnalyticsTracker.getInstance(it.context).logEvent(ProfileLongClickEvent())
                true
            } else false
        }

        // The child router lives in mainContainer and is tagged per tab through
        // CURRENT_CONTROLLER_TAG.
        mainRouter = getChildRouter(mainContainer)
        mainViewModel.stateStream
            .subscribe { showTab(it.tab, it.profile) }
            .addTo(destroyViewDisposables)

        activeProfileViewModel.observeSelection()
            .subscribe({ documentsViewModel.loadFilters(it.activeProfile.id) }, DebugLog::logException)
            .addTo(destroyViewDisposables)

        bottomNavigationViewModel.itemsStream
            .subscribe {
                bottomNavigationView.setItems(it)
                subscribeBottomNavigation()
            }
            .addTo(destroyViewDisposables)

        // While open, the drawer is unlocked so it can be swiped shut. Once closed, it is locked
        // closed so it cannot be swiped open, and it is hidden. showDrawer makes it visible again
        // before opening it.
        drawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                drawerLayout.setDrawerLockMode(
                    DrawerLayout.LOCK_MODE_UNLOCKED,
                    drawerContent
                )
            }

            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
                drawerLayout.setDrawerLockMode(
                    DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                    drawerContent
                )
                drawerContent.visibility = View.INVISIBLE
            }
        })

        bottomNavigationViewModel.loadItems()

        // A router restored with the view already has a root. Opening the deep link only when it
        // is empty keeps the restored screen after view recreation.
        if (!mainRouter.hasRootController()) {
            mainViewModel.openDeepLink(deepLink)
        }
        subscriptions.launchReview(activity)
    }

    fun openHome() {
        Navigator.openMain(activity, null, null)
    }

    fun getBottomNavigationView(): View = bottomNavigationView

    fun setBottomNavigationVisible(visible: Boolean) {
        bottomNavigationView.visibility = View.VISIBLE
        // Cancelling the running animation keeps a quick show/hide pair from animating against
        // each other.
        bottomNavAnimator?.cancel()
        bottomNavAnimator = bottomNavigationView.animate()
            .translationY(
                if (visible) 0f
                else bottomNavigationView.height + bottomNavigationView.elevation
            )
            .setInterpolator(FastOutSlowInInterpolator())
    }

    /**
     * Positions follow the TAB_ constants. Slot 2 is an action rather than a tab: it shows a
     * message and the action sheet and leaves the selected tab unchanged. Any position outside
     * 0..4 throws.
     */
    override fun onItemSelected(pos: Int, item: BottomItem) {
        when (pos) {
            2 -> {
                ServiceLocator2.provideInteractionsRecorder().recordNext(R.string.inter_touch_global_cta)
                showBottomNavDialog()
            }
            else -> mainViewModel.selectTab(
                when (pos) {
                    0 -> MainTab.TIMELINE
                    1 -> MainTab.CHAT
                    3 -> MainTab.DOCUMENTS
                    4 -> MainTab.PROFILE
                    else -> throw IllegalArgumentException()
                }
            )
        }
    }

    private fun showBottomNavDialog() {
        currentDialog?.dismiss()
        currentDialog = ActionSheet(getControllerContext()!!).apply {
            show()
        }
    }

    private fun showTab(tab: MainTab, deeplink: ProfileSelection?) {
        val tabIndex: Int
        // PROFILE and PROFILE_SETTINGS both highlight the profile slot (4). A selection that is
        // not a DeepLink is passed on as null.
        val newRoot = when (tab) {
            MainTab.TIMELINE -> {
                tabIndex = TAB_TIMELINE
                TimelineMasterController(deeplink as? DeepLink)
            }
            MainTab.CHAT -> {
                tabIndex = TAB_CHAT
                ChatMasterController(deeplink as? DeepLink)
            }
            MainTab.DOCUMENTS -> {
                tabIndex = TAB_DOCUMENTS
                DocumentsController(deeplink as? DeepLink)
            }
            MainTab.PROFILE -> {
                tabIndex = TAB_PROFILE
                ProfileMasterController(deeplink as? DeepLink)
            }
            MainTab.PROFILE_SETTINGS -> {
                tabIndex = TAB_PROFILE
                ProfileSettingsController(deeplink as? DeepLink)
            }
            else -> throw IllegalStateException("No controller available for $tab")
        }
        bottomNavigationView.setSelectedIndex(tabIndex)
        KeyboardUtils.hideKeyboard(mainContainer)
        // A new root is pushed only when there is none yet, when the tab's controller class
        // differs, or when a DeepLink is carried. Reselecting the current tab without a deep link
        // keeps the existing controller and its state.
        if (currentController == null
            || currentController?.javaClass != newRoot.javaClass
            || deeplink is DeepLink
        ) {
            // Posted so the root change runs on a later main-thread pass instead of inside the
            // stateStream callback.
            mainContainer.post { pushController(newRoot) }
        }
    }

    private fun pushController(newRoot: Controller) {
        // The post may run after this controller has started being destroyed, so this is checked
        // again here before the router is touched.
        if (!isBeingDestroyed())
            mainRouter.setRoot(
                RouterTransaction.with(newRoot)
                    .tag(CURRENT_CONTROLLER_TAG)
                    .pushChangeHandler(FadeChangeHandler())
                    .popChangeHandler(FadeChangeHandler())
            )
    }

    fun openDrawer() {
        drawerLayout.tryCloseDrawer(drawerContent)
    }

    fun setDrawerContent(gravity: Int, content: View?) {
        drawerContent.visibility = View.INVISIBLE
        drawerContent.removeAllViews()
        // A View that still has a parent cannot be added to another ViewGroup, so it is detached
        // first.
        if (content?.parent is ViewGroup) {
            (content.parent as ViewGroup).removeView(content)
        }
        if (content != null) {
            drawerContent.addView(content)
        }
        // The drawer edge is taken from these layout params, so gravity must be set before the
        // lock mode.
        val lp = drawerContent.layoutParams as DrawerLayout.LayoutParams
        lp.gravity = gravity
        drawerContent.layoutParams = lp

        // With NO_GRAVITY there is no edge to lock. Otherwise the lock is posted so it applies
        // after the new gravity.
        if (gravity != Gravity.NO_GRAVITY) {
            drawerLayout.post {
                drawerLayout.setDrawerLockMode(
                    DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                    drawerContent
                )
            }
        }
    }

    /**
     * Reselecting a tab only rebuilds the current screen when it is a BaseScreenController that is
     * still attached and not being destroyed.
     */
    override fun onItemReselected() {
        (currentController as? BaseScreenController)?.let {
            if (!it.isBeingDestroyed && it.isAttached) it.setupViews()
        }
    }

    fun openScreen(deepLink: ProfileSelection?) {
        // A null deep link is ignored and leaves the current tab as it is.
        if (deepLink != null) mainViewModel.openDeepLink(deepLink)
    }

    /**
     * The dialog is dismissed so it does not outlive the attached view.
     */
    override fun onDetach(view: View) {
        super.onDetach(view)
        currentDialog?.dismiss()
        bottomNavigationViewModel.markUnreadSeen()
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        subscriptions.dispose()
    }

    override fun createViewModels(): List<LegacyView> =
        listOf(mainViewModel, bottomNavigationViewModel, documentsViewModel)

    /**
     * The indices must match the slot order of the bottom items and the positions handled in
     * onItemSelected.
     */
    companion object {
        @Deprecated("")
        private const val CURRENT_CONTROLLER_TAG = "current_controller"
        @Deprecated("")
        private const val TAB_TIMELINE = 0
        @Deprecated("")
        private const val TAB_CHAT = 1
        @Deprecated("")
        private const val TAB_ACTION = 2
        @Deprecated("")
        private const val TAB_DOCUMENTS = 3
        @Deprecated("")
        private const val TAB_PROFILE = 4
    }

}
