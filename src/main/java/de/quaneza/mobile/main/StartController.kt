/*
 * Runs a sign-in screen. It feeds the email and password fields and the buttons into two view
 * models, one for sign-in and one for password reset, and renders their state streams back into
 * the views. State updates toggle a spinner on the login button and set field errors. Transition
 * results either hand the credentials to the target controller, start a password reset, or show a
 * freemium confirmation dialog. onViewCreated must bind every lateinit view before
 * observeViewModels subscribes, since the handlers write to those views. All subscriptions are
 * added to destroyViewDisposables.
 */
package de.quaneza.mobile.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import de.quaneza.mobile.R
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.StringFilter
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.login.EmailValidationUseCase
import de.quaneza.mobile.login.PasswordResetUseCase
import de.quaneza.mobile.login.PasswordResetViewModel
import de.quaneza.mobile.login.PasswordValidationUseCase
import de.quaneza.mobile.login.SignInViewModel
import de.quaneza.mobile.support.AlertDialogBuilder
import de.quaneza.mobile.support.KeyboardUtils
import de.quaneza.mobile.support.Navigator
import de.quaneza.mobile.deeplinks.util.addTextChangeCallback
import de.quaneza.mobile.deeplinks.util.getControllerString
import de.quaneza.mobile.deeplinks.util.setVisible
import de.quaneza.mobile.deeplinks.util.getTextString
import de.quaneza.mobile.deeplinks.util.viewModelFor
import de.quaneza.mobile.widget.ViewModelController

class StartController(args: Bundle? = null) :
    ViewModelController(args, R.layout.start_controller) {

    /**
     * Built lazily through viewModelFor. The factory joins the auth manager with an email
     * validator backed by Android's email pattern and a password validator.
     */
    private val loginViewModel: SignInViewModel by viewModelFor(
        factoryProducer = {
            val authInteractor = ServiceLocator2.getAuthManager()
            val emailValidationUseCase = EmailValidationUseCase(object : StringFilter {
                override fun accept(value: String): Boolean {
                    return Patterns.EMAIL_ADDRESS.matcher(value).matches()
                }
            })
            val passwordValidationUseCase = PasswordValidationUseCase()
            SignInViewModel.SignInViewModelFactory(
                authInteractor = authInteractor,
                emailUseCase = emailValidationUseCase,
                passwordUseCase = passwordValidationUseCase
            )
        }
    )

    /**
     * Takes the same auth manager from ServiceLocator2 as the sign-in view model, wrapped in a
     * PasswordResetUseCase.
     */
    private val passwordResetViewModel: PasswordResetViewModel by viewModelFor(
        factoryProducer = {
            val authInteractor = ServiceLocator2.getAuthManager()
            val useCase = PasswordResetUseCase(authInteractor)
            PasswordResetViewModel.PasswordResetViewModelFactory(useCase)
        }
    )

    private lateinit var loginEmail: EditText
    private lateinit var loginPassword: EditText
    private lateinit var loginPasswordInputLayout: TextInputLayout
    private lateinit var loginEmailInputLayout: TextInputLayout
    private lateinit var startContainer: ViewGroup
    private lateinit var loginButton: TextView
    private lateinit var loginProgress: ProgressBar
    private lateinit var signupButton: TextView
    private var title: String? = null

    override val trackingName: String? get() = title

    override fun onViewCreated(view: View, context: Context) {
        val freemiumButton: TextView = view.findViewById(R.id.freemiumButton)
        val loginForgotPassword: TextView = view.findViewById(R.id.loginForgotPassword)
        loginEmail = view.findViewById(R.id.loginEmail)
        loginPassword = view.findViewById(R.id.loginPassword)
        loginPasswordInputLayout = view.findViewById(R.id.loginPasswordInputLayout)
        loginEmailInputLayout = view.findViewById(R.id.loginEmailInputLayout)
        startContainer = view.findViewById(R.id.startContainer)
        loginButton = view.findViewById(R.id.loginButton)
        loginProgress = view.findViewById(R.id.loginProgress)
        signupButton = view.findViewById(R.id.signupButton)

        view.findViewById<View>(R.id.ottoLogo).setOnLongClickListener { onLogoLongClick(context, it) }
        loginButton.setOnClickListener { onLoginClick(it) }
        freemiumButton.setOnClickListener { onFreemiumClick(it) }
        loginForgotPassword.setOnClickListener { onForgotPasswordClick(it) }
        signupButton.setOnClickListener { onSignupClick(it) }

        // Applies the same visibility rules as the text callback below, but to whatever text the
        // password field already holds when the view is created.
        val noPassword = loginPassword.text.isEmpty()
        loginForgotPassword.setVisible(noPassword)
        loginPasswordInputLayout.isEndIconVisible = !noPassword

        loginPassword.setOnEditorActionListener { v, actionId, event ->
            onPasswordEditorAction(v, actionId, event)
        }

        // On each edit, the forgot-password link shows only while the password is empty and the
        // end icon only while it is not. Any password error from an earlier attempt is cleared.
        loginPassword.addTextChangeCallback { password ->
            val isPasswordEmpty = password.isEmpty()
            loginForgotPassword.setVisible(isPasswordEmpty)
            loginPasswordInputLayout.apply {
                isEndIconVisible = !isPasswordEmpty
                error = null
            }
        }

        // Called last, after every lateinit view is assigned, because each state handler writes to
        // those views.
        observeViewModels()
    }

    private fun observeViewModels() {
        observeLoginState()
        observeLoginTransitions()
        observePasswordReset()
    }

    private fun observePasswordReset() {
        passwordResetViewModel.getState()
            .subscribe { onPasswordResetState(it) }
            .addTo(destroyViewDisposables)
    }

    /**
     * The email error is cleared on every reset state, including any left by the email validation
     * that started the reset.
     */
    private fun onPasswordResetState(state: PasswordResetViewModel.State) {
        loginEmailInputLayout.error = null
        setLoading(state == PasswordResetViewModel.State.LOADING)

        // Dialogs need an activity. When the controller is detached, the loading state is still
        // applied but no dialog is shown.
        val activity = activity ?: return

        when(state) {
            PasswordResetViewModel.State.SUCCESS -> {
                AlertDialogBuilder(activity)
                    .setMessage(R.string.SignIn_ResetPasswordFeedback)
                    .setPositiveButton(R.string.App_OK, null)
                    .show()
            }

            PasswordResetViewModel.State.ERROR,
            PasswordResetViewModel.State.ERROR_NETWORK -> {
                // A plain ERROR shows the generic error text, while ERROR_NETWORK shows the
                // offline text. Retry re-reads the email field when it is clicked, so edits made
                // after the failure are used.
                val messageResource = if (state == PasswordResetViewModel.State.ERROR) {
                    R.string.App_Error
                } else {
                    R.string.App_Offline
                }

                AlertDialogBuilder(activity)
                    .setMessage(messageResource)
                    .setPositiveButton(R.string.App_Retry) { _, _ ->
                        passwordResetViewModel.requestReset(loginEmail.getTextString())
                    }
                    .setNegativeButton(R.string.App_Cancel, null)
                    .show()
            }

            else -> Unit
        }
    }

    private fun observeLoginState() {
        loginViewModel.getState()
            .subscribe { onLoginState(it) }
            .addTo(destroyViewDisposables)
    }

    /**
     * Null states are ignored and leave the views unchanged.
     */
    private fun onLoginState(state: SignInViewModel.State?) {
        state ?: return

        setLoading(state == SignInViewModel.State.LOADING)

        when(state) {
            // Non-error states clear both field errors, so a new attempt or a success removes
            // earlier messages.
            SignInViewModel.State.INITIAL,
            SignInViewModel.State.LOADING,
            SignInViewModel.State.SUCCESS -> clearErrors()

            SignInViewModel.State.ERROR_INVALID_EMAIL -> {
                val emailError = getControllerString(R.string.SignIn_Error_Email)
                showInputErrors(emailError, null)
            }

            SignInViewModel.State.ERROR_INVALID_PASSWORD -> {
                val passwordError = getControllerString(R.string.SignIn_Error_Password)
                showInputErrors(null, passwordError)
            }

            // Sign-in, network and server failures are all shown under the password field, and the
            // email field error is cleared.
            SignInViewModel.State.ERROR_SIGN_IN -> {
                val signInError = getControllerString(R.string.SignIn_Error)
                showInputErrors(null, signInError)
            }

            SignInViewModel.State.ERROR_NETWORK -> {
                val signInError = getControllerString(R.string.App_Offline)
                showInputErrors(null, signInError)
            }

            SignInViewModel.State.ERROR_SERVER -> {
                val signInError = getControllerString(R.string.SignIn_Maintenance)
                showInputErrors(null, signInError)
            }
        }
    }

    private fun observeLoginTransitions() {
        loginViewModel.getTransitions()
            .subscribe { onLoginTransition(it) }
            .addTo(destroyViewDisposables)
    }

    /**
     * A transition carries a target plus optional email and password. If a value the target needs
     * is null, the transition is dropped silently.
     */
    private fun onLoginTransition(it: SignInViewModel.TransitionResult) {
        when(it.state) {
            SignInViewModel.NavigationTarget.LOGIN_CREDENTIALS -> {
                val email = it.email ?: return
                val password = it.password ?: return
                // Credentials are not submitted here but passed to the target controller. If there
                // is none, nothing happens.
                getListener()?.submitCredentials(email, password)
            }

            // The forgot-password button only asks the view model to validate the email. The reset
            // request is made here, once that validation yields this transition with an email.
            SignInViewModel.NavigationTarget.PASSWORD_RECOVERY -> {
                val email = it.email ?: return
                passwordResetViewModel.requestReset(email)
            }

            SignInViewModel.NavigationTarget.FREEMIUM -> {
                AlertDialogBuilder(activity!!)
                    .setTitle(R.string.SignIn_TestApp)
                    .setMessage(R.string.SignIn_Freemium_Confirm_Message)
                    .setPositiveButton(R.string.App_Continue) { _, _ -> onFreemiumContinue() }
                    .setNegativeButton(R.string.App_Cancel, null)
                    .show()
            }

            null -> {
                // Intentionally does nothing.
            }
        }
    }

    private fun onFreemiumContinue() {
        getListener()?.continueFlow()
    }

    /**
     * Yields null when there is no target controller. A target of another type makes the cast
     * throw.
     */
    private fun getListener(): SignInController? {
        return targetController as SignInController?
    }

    private fun clearErrors() {
        showInputErrors(null, null)
    }

    /**
     * Reads the current field text at call time. Validation and the resulting state or transition
     * come from the view model.
     */
    private fun submitLogin() {
        loginViewModel.signInWithCredentials(
            loginEmail.getTextString(),
            loginPassword.getTextString()
        )
    }

    // Opens the debug screen on a long press of the logo, except in release builds.
    private fun onLogoLongClick(context: Context, view: View): Boolean {
        if (!DebugLog.isReleaseBuild()) {
            val debugScreenIntent = Intent().apply {
                setClassName(
                    context,
                    "de.quaneza.debugscreen.DebugScreenActivity"
                )
            }
            startActivity(debugScreenIntent)
        }

        // Returns true in every build, so the long press is consumed even when no screen opens.
        return true
    }

    private fun onLoginClick(it: View) {
        submitLogin()
    }

    private fun onFreemiumClick(it: View) {
        loginViewModel.navigateFreemium()
    }

    private fun onForgotPasswordClick(it: View) {
        loginViewModel.validateEmail(loginEmail.getTextString())
    }

    private fun onSignupClick(it: View) {
        Navigator.openCalculatePremium(it.context)
    }

    /**
     * Any editor action submits, whatever the actionId or key event, and returning true consumes
     * it.
     */
    private fun onPasswordEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        submitLogin()
        return true
    }

    /**
     * While loading, the button label is emptied and the progress bar shown. Otherwise the sign-in
     * label is restored and the bar hidden.
     */
    private fun setLoading(loading: Boolean) {
        if (loading) {
            loginButton.text = ""
        } else {
            loginButton.setText(R.string.SignIn_SignIn)
        }

        loginProgress.setVisible(loading)
    }

    /**
     * A null argument clears that field's error. The keyboard is hidden only when at least one
     * error is set.
     */
    private fun showInputErrors(emailError: String?, passwordError: String?) {
        loginEmailInputLayout.error = emailError
        loginPasswordInputLayout.error = passwordError

        if (emailError != null || passwordError != null) {
            KeyboardUtils.hideKeyboard(startContainer)
        }
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        // Hides the keyboard as the view is torn down, using the container view from this screen.
        KeyboardUtils.hideKeyboard(startContainer)
    }
}
