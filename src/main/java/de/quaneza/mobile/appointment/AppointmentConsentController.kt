/*
 * Runs the appointment consent flow: the view model's state stream picks which layout scene fills
 * the content container, and its event stream either advances the flow or hides loading.
 * onViewCreated must run before any scene is shown, because it binds contentViewGroup, which every
 * scene is built on, and then subscribes to both streams. The legal scene asks for third-party
 * consent, shows a clickable privacy link and logs the answer to analytics. Intro scenes only
 * offer a proceed button that resets the view model, and error states add a toolbar action that
 * repeats the matching view-model call.
 */
package de.quaneza.mobile.appointment

import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.transition.Scene
import androidx.transition.TransitionManager
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.ConsentResponseEvent
import de.quaneza.mobile.data.appointment.AppointmentConsentViewModel
import de.quaneza.mobile.data.appointment.AppointmentConsentViewModel.ConsentEvent
import de.quaneza.mobile.data.appointment.AppointmentConsentViewModel.ConsentState
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.di.ServiceLocator3
import de.quaneza.mobile.support.Navigator
import de.quaneza.mobile.deeplinks.util.applyClickSpan
import de.quaneza.mobile.deeplinks.util.controllerContext
import de.quaneza.mobile.deeplinks.util.viewModelFor
import de.quaneza.mobile.deeplinks.util.navigateTo
import de.quaneza.mobile.widget.LazyValueFragment

class AppointmentConsentController(args: Bundle? = null) : LazyValueFragment<AppointmentNavigator>(args, R.layout.appointment_consent_controller) {

    private val viewModel by viewModelFor<AppointmentConsentViewModel> { ServiceLocator3.appointmentViewModelFactory() }

    private var titleText: String? = null
    /**
     * Assigned in onViewCreated; building a scene before then throws, since lateinit reads fail
     * until set.
     */
    private lateinit var contentViewGroup: ViewGroup

    /**
     * Initial starts loading, while Loading keeps whatever scene is already shown. The error
     * branches go through lazyValue?, so no toolbar action is added when there is no value.
     */
    private fun handleViewState(state: ConsentState) {
        when (state) {
            is ConsentState.Initial -> viewModel.loadProfileConsent()
            is ConsentState.Declined -> showIntroScene(R.layout.appointment_consent_intro)
            is ConsentState.Accepted -> showIntroScene(R.layout.appointment_consent_intro_short)
            is ConsentState.Reset -> showLegalConsentScene()
            is ConsentState.Loading -> { /* no-op */ }
            is ConsentState.ConsentError -> lazyValue?.addToolbarAction(R.string.App_Error, ::onRetryClicked)
            is ConsentState.ThirdPartyError -> lazyValue?.addToolbarAction(R.string.App_Error, ::onCancelClicked)
            is ConsentState.ProfileError -> lazyValue?.addToolbarAction(R.string.App_Error, ::onErrorDismissClicked)
        }
    }

    /**
     * ConsentError retries enabling, ThirdPartyError falls back to disabling, and ProfileError
     * reloads the profile consent.
     */
    private fun onRetryClicked(view: View) = viewModel.checkConsentEnabled()
    private fun onCancelClicked(view: View) = viewModel.checkConsentDisabled()
    private fun onErrorDismissClicked(view: View) = viewModel.loadProfileConsent()

    /**
     * Both branches are skipped when lazyValue is null.
     */
    private fun handleTransition(event: ConsentEvent) {
        when (event) {
            is ConsentEvent.ConsentDenied -> lazyValue?.onNext()
            is ConsentEvent.ConsentGranted -> lazyValue?.hideLoading()
        }
    }

    /**
     * Uses TransitionManager.go, so the switch to this scene is animated, unlike showIntroScene.
     */
    private fun showLegalConsentScene() {
        navigateTo("booking_consent_legal")

        val scene = Scene.getSceneForLayout(contentViewGroup, R.layout.appointment_consent_legal, controllerContext!!)
        // The enter action runs after the layout is inflated into contentViewGroup, so the buttons
        // can be found when binding.
        scene.setEnterAction { bindLegalConsentScene(scene) }
        TransitionManager.go(scene)
    }

    private fun bindLegalConsentScene(scene: Scene) {
        val viewGroup = scene.sceneRoot

        viewGroup.findViewById<View>(R.id.consentProceed).setOnClickListener(::onLegalProceedClicked)
        viewGroup.findViewById<View>(R.id.consentCancel).setOnClickListener(::onLegalCancelClicked)

        viewGroup.findViewById<TextView>(R.id.consentMessage).run {
            val privacyURL = viewGroup.context.getText(R.string.App_PrivacyURL).toString()
            val privacyText = viewGroup.context.getString(R.string.Profile_Appointment_Consent_PrivacyPolicy)
            val consentMessage = viewGroup.context.getString(R.string.Appointment_Consent_Message, privacyText)

            // Only the privacyText part of the message is clickable and opens the privacy URL.
            text = SpannableString(consentMessage).applyClickSpan(privacyText, {
                Navigator.openUrl(viewGroup.context, privacyURL)
            }, true)

            // Without LinkMovementMethod the click span would not receive taps.
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    private fun onLegalProceedClicked(view: View) {
        // Proceed logs the analytics event before calling the view model, whereas cancel logs
        // after; both use the same event name with true or false.
        AnalyticsTracker.getInstance(view.context).logEvent(
            ConsentResponseEvent("online_doctor_appointment_3rd_party", true)
        )
        viewModel.checkConsentEnabled()
    }

    private fun onLegalCancelClicked(view: View) {
        viewModel.checkConsentDisabled()
        AnalyticsTracker.getInstance(view.context).logEvent(
            ConsentResponseEvent("online_doctor_appointment_3rd_party", false)
        )
    }

    private fun showIntroScene(@LayoutRes layout: Int) {
        navigateTo("booking_consent_intro")

        // scene.enter() swaps the layout in without a transition; controllerContext!! throws if no
        // context is available.
        val scene = Scene.getSceneForLayout(contentViewGroup, layout, controllerContext!!)
        scene.setEnterAction { bindIntroScene(scene) }
        scene.enter()
    }

    private fun bindIntroScene(scene: Scene) {
        scene.sceneRoot.findViewById<View>(R.id.consentProceed).setOnClickListener(::onIntroProceedClicked)
    }

    /**
     * Leaves the intro, so whatever state the view model emits next decides the following scene.
     */
    private fun onIntroProceedClicked(view: View) = viewModel.reset()

    override val trackingName: String? get() = titleText

    override fun onViewCreated(view: View, context: Context) {
        super.onViewCreated(view, context)

        // Must be set before subscribing, because a state replayed on subscription could build a
        // scene straight away.
        contentViewGroup = view.findViewById(R.id.content)

        // Both subscriptions are added to destroyViewDisposables, so they are expected to end with
        // the view.
        viewModel.state
            .subscribe(::handleViewState)
            .addTo(destroyViewDisposables)

        viewModel.events
            .subscribe(::handleTransition)
            .addTo(destroyViewDisposables)
    }
}
