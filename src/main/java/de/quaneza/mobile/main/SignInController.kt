/*
 * Runs the sign-in flow in a child router: SignInFlow emits transitions, and each state either
 * replaces the child root with StartController, pushes the OTP, PIN entry, PIN repeat or
 * profile-fetch controller, or sends an analytics event. Child controllers call the public submit
 * and complete methods, which forward input back to the flow and so drive the next transition. The
 * starting state comes from the args and defaults to START. Each view creation gets a new child
 * router and a new subscription, made before the flow is started, and the subscription is disposed
 * with the view.
 */
package de.quaneza.mobile.main

import android.content.Context
import android.os.Bundle
import android.view.View
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import de.quaneza.mobile.OttoApplication
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.events.FreemiumStartEvent
import de.quaneza.mobile.analytics.events.LoginEvent
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.di.PreferenceStores
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.login2.FetchProfileController
import de.quaneza.mobile.login2.LoginOtpController
import de.quaneza.mobile.login2.PinEntryController
import de.quaneza.mobile.login2.PinRepeatController
import de.quaneza.mobile.login.SignInFlow
import de.quaneza.mobile.login.SignInFlow.SignInState as Transition
import de.quaneza.mobile.support.BundleBuilder
import de.quaneza.mobile.support.SlideTransition
import de.quaneza.mobile.deeplinks.util.sendEvent
import de.quaneza.mobile.widget.ViewModelController

/**
 * Both constructor parameters go into the args bundle: startState under EXTRA_OPEN, with null
 * becoming START, and the optional bundle under EXTRA_ARG.
 */
class SignInController @JvmOverloads constructor(startState: Transition? = null, bundle: Bundle? = null)
    : ViewModelController(BundleBuilder(Bundle())
        .putSerializable(EXTRA_OPEN, startState ?: Transition.START)
        .putBundle(EXTRA_ARG, bundle).bundle, R.layout.signin_controller) {

    override val trackingName: String? = "signin"

    /**
     * Built with the controller, so it outlives view recreation; it is also handed to the base
     * class through createViewModels.
     */
    private val flowViewModel = SignInFlow(
            ServiceLocator2.getAuthManager(),
            ServiceLocator2.getSessionProvider(),
            PreferenceStores.getPinStore())
    private lateinit var childRouter: Router

    private fun observeFlow() {
        flowViewModel.transitions
                .subscribe { transition ->
                    val state = transition.state
                    when (state) {
                        Transition.START -> replaceChild(StartController())

                        // Freemium login only sends the event; no child controller is shown.
                        Transition.LOGGED_IN_AS_FREEMIUM -> sendEvent(FreemiumStartEvent())

                        // The OTP screen is pushed only when both email and password are present;
                        // if either is null, this transition does nothing.
                        Transition.LOGIN_OTP -> {
                            transition.email?.let { email ->
                                transition.password?.let { password -> pushChild(LoginOtpController(email, password)) }
                            }
                        }

                        Transition.LOGIN_PIN -> pushChild(PinEntryController())

                        // Without a pin on the transition, no confirmation screen is pushed.
                        Transition.LOGIN_PIN_CONFIRMATION -> {
                            transition.pin?.let { pin -> pushChild(PinRepeatController(pin)) }
                        }

                        Transition.LOGGED_IN_AS_USER -> {
                            sendEvent(LoginEvent())
                            pushChild(FetchProfileController())
                        }
                    }
                }
                .addTo(destroyViewDisposables)
    }

    /**
     * Setting the root discards the child back stack. The target lets the new child reach this
     * controller.
     */
    private fun replaceChild(controller: Controller) {
        controller.targetController = this
        childRouter.setRoot(RouterTransaction.with(controller))
    }

    /**
     * The tag is the class's simple name, for example "PinEntryController", and the slide animates
     * both push and pop.
     */
    private fun pushChild(controller: Controller) {
        childRouter.pushController(RouterTransaction.with(controller)
                .tag(controller.javaClass.simpleName)
                .pushChangeHandler(SlideTransition())
                .popChangeHandler(SlideTransition()))
    }

    override fun onViewCreated(view: View, context: Context) {
        childRouter = getChildRouter(view.findViewById(R.id.signinContainer))
        observeFlow()
        // A restored child router already shows the right screen, so the flow is started only when
        // it has no root, using the saved state or START.
        if (!childRouter.hasRootController()) {
            // handle new state
            flowViewModel.start((args.getSerializable(EXTRA_OPEN) ?: Transition.START) as Transition)
        }
    }

    override fun createViewModels(): List<LegacyView> {
        return listOf(flowViewModel)
    }

    fun continueFlow() {
        flowViewModel.logoutToFreemium()
    }

    /**
     * After forwarding the pin, the hosting activity is notified only if it implements
     * PinConfirmListener; otherwise the cast yields null and nothing happens.
     */
    fun submitPin(pin: String) {
        flowViewModel.loginWithPin(pin)
        (activity as? PinEntryController.PinConfirmListener)?.onPinConfirmed()
    }

    fun submitPinConfirmation(pin: String) {
        flowViewModel.confirmPin(pin)
    }

    fun submitCredentials(username: String, password: String) {
        flowViewModel.loginWithEmail(username, password)
    }

    /**
     * The pin is marked validated on the application only when the application context is
     * OttoApplication; the flow continues either way.
     */
    fun completeLogin() {
        (applicationContext as? OttoApplication)
                ?.setPinValidated(true)

        flowViewModel.continueAfterPinCheck()
    }

    companion object {
        private const val EXTRA_OPEN = "extra_open"
        private const val EXTRA_ARG = "extra_arg"
    }
}
