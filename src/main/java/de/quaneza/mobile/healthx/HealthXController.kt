/*
 * Hosts the Health X screen: a child router inside the healthXContainer view shows whichever
 * sub-screen the view model chooses, while the root view carries a progress bar and a retryable
 * error message. onViewCreated binds the views, creates the child router and the confetti helper,
 * subscribes to the view model's load and transition streams, and asks it to load unless the child
 * router already has a root. Transition states either set a new child root with a fade or push a
 * web page with a slide, and the public methods give other controllers the same navigation.
 * MainActivity's overlay sensors are stopped while this view exists and started again in
 * onDestroyView.
 */
package de.quaneza.mobile.healthx

import android.content.Context
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import de.quaneza.mobile.R
import de.quaneza.mobile.data.healthx.HealthXViewModel
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.di.ServiceLocator3
import de.quaneza.mobile.main.MainActivity
import de.quaneza.mobile.main.TitledLayoutController
import de.quaneza.mobile.main.profile.ProfileWebController
import de.quaneza.mobile.support.ConfettiController
import de.quaneza.mobile.support.SlideTransition
import de.quaneza.mobile.deeplinks.util.applyClickSpan
import de.quaneza.mobile.deeplinks.util.getThemeColorResId
import de.quaneza.mobile.deeplinks.util.setVisible
import de.quaneza.mobile.widget.MessageView

class HealthXController(args: Bundle? = null) : TitledLayoutController(args, R.layout.health_x_controller) {

    /**
     * Obtained once per controller instance, so it outlives any single view; each new view
     * subscribes to it again in onViewCreated.
     */
    private val viewModel = ServiceLocator3.healthXViewModel()

    private lateinit var rootHealthXProgressBar: ProgressBar
    private lateinit var healthXErrorMessageView: MessageView
    private lateinit var childRouter: Router

    private var title: String? = null

    /**
     * Assigned in onViewCreated and given the activity's rootContainer, not this controller's own
     * view.
     */
    lateinit var makeItRainManager: ConfettiController

    /**
     * Show Impressum web page
     */
    private fun onShowImpressum() {
        showWebResource(R.string.HealthX_ImpressumUrl)
    }

    /**
     * Any state other than ERROR collapses the error message, including null. The progress bar
     * shows only for LOADING, so any state that is neither ERROR nor LOADING hides both.
     */
    private fun handleViewState(state: HealthXViewModel.LoadState?) {
        if (state != HealthXViewModel.LoadState.ERROR) {
            healthXErrorMessageView.collapse()
        }

        rootHealthXProgressBar.setVisible(state == HealthXViewModel.LoadState.LOADING)

        when (state) {
            HealthXViewModel.LoadState.ERROR -> {
                // Tapping the message retries by calling viewModel.load with true.
                healthXErrorMessageView.showMessageResWithListener(R.string.App_Error) {
                    onRetryClick()
                }
            }
            else -> {
                // no-op
            }
        }
    }


    private fun onRetryClick() {
        viewModel.load(true)
    }

    /**
     * Member and non-member info screens replace the whole child stack, while WEB_VIEW pushes a
     * page on top of whatever is showing. Null and other states leave navigation unchanged.
     */
    private fun handleTransition(state: HealthXViewModel.TransitionState?) {
        when (state) {
            HealthXViewModel.TransitionState.NOT_MEMBER_INFO -> replaceChildRoute(HealthXInfoController())
            HealthXViewModel.TransitionState.MEMBER_INFO -> replaceChildRoute(HealthXMemberInfoController())
            HealthXViewModel.TransitionState.WEB_VIEW -> showWebResource(R.string.HealthX_Url)
            else -> {
                // no-op
            }
        }
    }

    private fun showWebResource(@StringRes titleRes: Int) {
        // Needs an existing view, because the view's context is passed to ProfileWebController and
        // also resolves the theme surface color for its toolbar.
        val context = view!!.context

        pushChildRoute(
            ProfileWebController.createFromResources(
                context = context,
                url = titleRes,
                toolbarColor = context.getThemeColorResId(R.attr.colorSurface),
                toolbarIcon = R.drawable.ic_health_x_toolbar_logo,
                allowJs = true,
            )
        )

    }

    private fun pushChildRoute(controller: Controller) {
        // The child's target is this controller's parent, not this controller. Slide handlers on
        // both push and pop make the page slide in and back out, and the screen beneath stays on
        // the stack for back navigation.
        controller.setTargetController(getParentController())
        childRouter.pushController(
            RouterTransaction.with(controller)
                .popChangeHandler(SlideTransition())
                .pushChangeHandler(SlideTransition())
        )
    }

    private fun replaceChildRoute(controller: Controller) {
        // setRoot discards the current child stack, including any pushed web pages, and fades in
        // the new root. RETAIN_DETACH keeps the child's view when it is detached.
        controller.setTargetController(getParentController())
        controller.setRetainViewMode(Controller.RetainViewMode.RETAIN_DETACH)
        childRouter.setRoot(
            RouterTransaction.with(controller)
                .pushChangeHandler(FadeChangeHandler())
                .popChangeHandler(FadeChangeHandler())
        )
    }

    fun showMemberInfo() {
        replaceChildRoute(HealthXMemberInfoController())
    }

    fun showWebPage(@StringRes titleRes: Int) {
        showWebResource(titleRes)
    }

    fun showFaq() {
        showWebResource(R.string.HealthX_Url_FAQ)
    }

    fun showHowTo() {
        pushChildRoute(HowToController())
    }

    fun showMoreInfo() {
        showWebResource(R.string.HealthX_Url_More_Info)
    }

    fun onShowPrivacy() {
        showWebResource(R.string.HealthX_PrivacyUrl)
    }

    fun showTermsAndConditions() {
        showWebResource(R.string.HealthX_TermsAndConditionsUrl)
    }

    fun showMakeItRain() {
        makeItRainManager.show()

        replaceChildRoute(HealthXWelcomeController())
    }

    /**
     * Bind the Impressum legal text to a TextView
     *
     * In the Impressum text, two sub-strings are clickable:
     * - Impressum URL link
     * - Privacy Policy URL link ("PrivacyAtFootnote")
     *
     * @param tvImpressum Text view to bind the Impressum text to
     */
    fun bindImpressumText(tvImpressum: TextView) {
        val context = tvImpressum.context

        val impressumLinkText = context.getString(R.string.HealthX_Promo_Impressum_Link)
        val privacyLinkText = context.getString(R.string.HealthX_Promo_TermsAndConditions_Link_PrivacyAtFootnote)

        // Both link strings are inserted into the formatted text and then passed to applyClickSpan
        // with their handler, one call per link. Each call returns the Spannable that the next
        // call uses.
        var impressumText: Spannable = SpannableString(
            context.getString(
                R.string.HealthX_Promo_Impressum,
                impressumLinkText,
                privacyLinkText
            )
        )

        // Configure links to be clickable
        tvImpressum.movementMethod = LinkMovementMethod.getInstance()

        // Configure transformation from links to actions
        impressumText = impressumText.applyClickSpan(impressumLinkText, ::onShowImpressum)
        impressumText = impressumText.applyClickSpan(privacyLinkText, ::onShowPrivacy)

        // The LinkMovementMethod set above is what lets the TextView pass taps on click spans to
        // their handlers.
        tvImpressum.text = impressumText
    }

    override val trackingName: String?
        get() = title

    /**
     * Initialize UI state
     */
    override fun onAttach(view: View) {
        // The toolbar logo, background and tint are applied again on every attach, using the theme
        // attributes colorSurface and colorOnSurface.
        super.onAttach(view)

        val context = view.context
        setToolbarLogo(context, R.drawable.ic_health_x_toolbar_logo)
        setToolbarBackground(context, context.getThemeColorResId(R.attr.colorSurface))
        setToolbarForegroundTint(context, context.getThemeColorResId(R.attr.colorOnSurface))

        // Switch to light tint for status bar icons
        getOwnerScreen()?.getToolbar()?.setStatusBarLightIcons()
    }

    /**
     * Initialize view properties
     */
    override fun onViewCreated(view: View, context: Context) {
        super.onViewCreated(view, context)

        val childContainer = view.findViewById<FrameLayout>(R.id.healthXContainer)
        healthXErrorMessageView = view.findViewById(R.id.healthXErrorMessageView)
        rootHealthXProgressBar = view.findViewById(R.id.rootHealthXProgressBar)

        // Must run before the subscriptions below, because their handlers set or push child
        // routes.
        childRouter = getChildRouter(childContainer)

        // Without an activity the method stops here. The confetti helper, the sensor stop, both
        // subscriptions and the first load are then all skipped.
        val activity = activity ?: return

        val rootContainer = activity.findViewById<ViewGroup>(R.id.rootContainer)
        makeItRainManager = ConfettiController(HealthXConfetti(), rootContainer, activity)

        val mainActivity = activity as? MainActivity
        // Sensors stay stopped while this screen's view exists. onDestroyView starts them again.
        mainActivity?.overlay?.stopSensors()

        viewModel
            .loadState
            .subscribe { handleViewState(it) }
            .addTo(destroyViewDisposables)

        viewModel
            .transitionState
            .subscribe { handleTransition(it) }
            .addTo(destroyViewDisposables)

        // A restored child router that already shows a screen skips the load, so the current
        // sub-screen stays. Otherwise load(false) starts the first request.
        if (!childRouter.hasRootController()) {
            viewModel.load(false)
        }
    }

    /**
     * Release UI resources
     *
     * @param view View to release
     */
    override fun onDestroyView(view: View) {
        super.onDestroyView(view)

        // Releases the confetti helper built for this view, then starts the sensors stopped in
        // onViewCreated again.
        makeItRainManager.release()

        val mainActivity = activity as? MainActivity
        mainActivity?.overlay?.startSensors()
    }

    override fun isToolbarHidden() = true

}
