/*
 * Shows the HealthX signup screen for non-members: a grid of offer icons, a terms checkbox with
 * tappable terms and privacy links, a privacy checkbox and a signup button. It must be a child of
 * HealthXController, which handles all navigation (more info, terms, privacy, impressum and the
 * screen after signup). User taps on the checkboxes go into ConsentViewModel, whose state stream
 * then drives the checkboxes, progress bar, button enablement and error message, while its
 * transition stream triggers navigation. Both subscriptions are tied to destroyViewDisposables, so
 * they are dropped with the view and rebuilt each time it is created.
 */
package de.quaneza.mobile.healthx

import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.ConsentResponseEvent
import de.quaneza.mobile.data.healthx.ConsentViewModel
import de.quaneza.mobile.data.healthx.ConsentViewModel.ConsentStatus.ERROR_CONSENT
import de.quaneza.mobile.data.healthx.ConsentViewModel.ConsentStatus.ERROR_DATA
import de.quaneza.mobile.data.healthx.ConsentViewModel.ConsentStatus.LOADING
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.main.TitledLayoutController
import de.quaneza.mobile.deeplinks.util.applyClickSpan
import de.quaneza.mobile.deeplinks.util.setVisible
import de.quaneza.mobile.widget.MessageView

class HealthXInfoController(args: Bundle? = null)
    : TitledLayoutController(args, layoutRes = R.layout.health_x_not_member_info_controller),
        CompoundButton.OnCheckedChangeListener {

    /**
     * Casts on every access, so this controller only works with a HealthXController as parent; any
     * other parent throws ClassCastException.
     */
    private val healthXController: HealthXController
        get() = parentController as HealthXController

    override val trackingName: String = "health_x_info"

    private lateinit var signupButton: View
    private lateinit var privacyCheckBox: CheckBox
    private lateinit var termsCheckBox: CheckBox
    private lateinit var progressBar: ProgressBar
    private lateinit var errorMessage: MessageView

    /**
     * Created once with the controller, so consent state survives view recreation; it is also
     * handed to the base class through createViewModels.
     */
    private val viewModel = ConsentViewModel(ServiceLocator2.provideProfileInteractor())

    override fun isToolbarHidden(): Boolean = true

    override fun onAttach(view: View) {
        super.onAttach(view)
        setToolbarLogo(view.context, R.drawable.ic_health_x_toolbar_logo)
    }

    override fun onViewCreated(view: View, context: Context) {
        super.onViewCreated(view, context)

        val rvIcons = view.findViewById<RecyclerView>(R.id.rvIcons)
        val moreInfo = view.findViewById<View>(R.id.tvMoreInfo)
        val impressumText = view.findViewById<TextView>(R.id.tvImpressum)
        signupButton = view.findViewById(R.id.healthXSignup)

        privacyCheckBox = view.findViewById(R.id.cbPrivacy)
        termsCheckBox = view.findViewById(R.id.cbTerms)

        progressBar = view.findViewById(R.id.healthXProgressBar)
        errorMessage = view.findViewById(R.id.healthXErrorMessage)

        // With three columns the six offer items below fill two full rows.
        rvIcons.layoutManager = GridLayoutManager(context, SPAN_COUNT)
        rvIcons.adapter = IconAdapter(listOf(
                IconItem(R.drawable.ic_health_x_fitness, R.string.HealthX_Promo_Offer_Fitness),
                IconItem(R.drawable.ic_health_x_app, R.string.HealthX_Promo_Offer_App),
                IconItem(R.drawable.ic_health_x_watch, R.string.HealthX_Promo_Offer_Watch),
                IconItem(R.drawable.ic_health_x_yoga, R.string.HealthX_Promo_Offer_Yoga),
                IconItem(R.drawable.ic_health_x_eat, R.string.HealthX_Promo_Offer_Eat),
                IconItem(R.drawable.ic_health_x_more, R.string.HealthX_Promo_Offer_More)
        ))

        signupButton.setOnClickListener {
            onStartParticipation()
        }

        moreInfo.setOnClickListener {
            healthXController.showMoreInfo()
        }

        bindTermsLinks(context)

        healthXController.bindImpressumText(impressumText)

        // Listeners are attached before the state subscription starts setting isChecked;
        // onCheckedChanged drops those programmatic changes, so they do not loop back into the
        // view model.
        privacyCheckBox.setOnCheckedChangeListener(this)
        bindViewModel()
        // The retry on ERROR_DATA calls load(true) instead of this initial load(false).
        viewModel.load(false)
    }

    private fun bindViewModel() {
        viewModel.observeState()
                .subscribe {
                    progressBar.setVisible(it.state == LOADING)
                    // The view model is the source of truth for both boxes and the button; the
                    // checkboxes only show what it last emitted.
                    termsCheckBox.isChecked = it.optedIn
                    privacyCheckBox.isChecked = it.shareData
                    signupButton.isEnabled = it.complete

                    // Each error retries the step that failed: a data error reloads, a consent
                    // error repeats the signup; every other state hides the message.
                    when (it.state) {
                        ERROR_DATA -> errorMessage.showMessageResWithListener(R.string.App_Error) {
                            viewModel.load(true)
                        }
                        ERROR_CONSENT -> errorMessage.showMessageResWithListener(R.string.App_Error) {
                            viewModel.startSignup()
                        }
                        else -> {
                            errorMessage.collapse()
                        }
                    }
                }
                .addTo(destroyViewDisposables)

        viewModel.observeTransitions()
                .subscribe {
                    when (it) {
                        // On a SIGNUP transition the parent switches to the make-it-rain screen.
                        ConsentViewModel.ConsentTransition.SIGNUP -> healthXController.showMakeItRain()
                    }
                }
                .addTo(destroyViewDisposables)
    }

    override fun createViewModels(): List<LegacyView> = listOf(viewModel)

    private fun onStartParticipation() {
        viewModel.startSignup()
        // The participation event is logged as a positive response at tap time, before the signup
        // result is known.
        AnalyticsTracker.getInstance(activity).logEvent(ConsentResponseEvent("health_x_participation", true))
    }

    //region TERMS AND PRIVACY
    private fun bindTermsLinks(context: Context) {
        termsCheckBox.setOnCheckedChangeListener(this)
        val termsLink = context.getString(R.string.HealthX_Promo_TermsAndConditions_Link_Terms)
        val privacyLink = context.getString(R.string.HealthX_Promo_TermsAndConditions_Link_Privacy)
        // Both link texts are formatted into the full sentence, and each is then given its own
        // click action with applyClickSpan.
        val termsText = context.getString(R.string.HealthX_Promo_TermsAndConditions, termsLink, privacyLink)

        // LinkMovementMethod is needed for taps on the click spans inside the checkbox text to
        // reach those spans.
        termsCheckBox.movementMethod = LinkMovementMethod.getInstance()
        termsCheckBox.text = SpannableString(termsText)
                .applyClickSpan(termsLink, { healthXController.showTermsAndConditions() })
                .applyClickSpan(privacyLink, { healthXController.onShowPrivacy() })
    }

    override fun onCheckedChanged(checkbox: CompoundButton?, value: Boolean) {
        checkbox ?: return
        // isPressed is true only during a user touch; programmatic setChecked calls from the state
        // stream leave it false and are ignored here.
        if (!checkbox.isPressed) {
            return
        }

        // The checkbox ids decide the setter: privacy sets data sharing, terms sets the opt-in.
        when (checkbox.id) {
            R.id.cbPrivacy -> viewModel.setShareData(value)
            R.id.cbTerms -> viewModel.setOptedIn(value)
        }
    }
    //endregion

    companion object {
        private const val SPAN_COUNT = 3
    }
}
