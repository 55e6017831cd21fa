/*
 * Drives the one-time-code step of sign-in: the username and password arrive in the argument
 * bundle and go to a LoginFlow, whose state stream this controller renders and whose transition
 * stream hands completion to the parent SignInController. Typed input, the keyboard action and an
 * SMS receiver that types incoming codes into the field all lead to submitCode, which forwards
 * only six-character codes for verification. The resend button reruns the login, and each loading
 * state clears the field and restarts SMS listening. Views must be bound in onViewCreated before
 * observeViewModel subscribes, because every state handler writes to them.
 */
package de.quaneza.mobile.login2

import android.content.Context
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.internal.TextWatcherAdapter
import de.quaneza.mobile.R
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.main.SignInController
import de.quaneza.mobile.login.LoginFlow
import de.quaneza.mobile.support.BundleBuilder
import de.quaneza.mobile.support.TextAnimator
import de.quaneza.mobile.support.ThrottledClickListener
import de.quaneza.mobile.deeplinks.util.tintBackgroundFromAttr
import de.quaneza.mobile.widget.ViewModelController

class LoginOtpController(arguments: Bundle) : ViewModelController(arguments, R.layout.login_otp_controller) {

    companion object {
        private const val ARG_USERNAME = "username"
        private const val ARG_PASSWORD = "password"
        private const val CODE_LENGTH: Int = 6
    }

    /**
     * Packs the credentials into the bundle under the same keys that viewModel reads back when it
     * is built.
     */
    constructor(username: String, password: String) : this(BundleBuilder(Bundle())
        .putString(ARG_USERNAME, username)
        .putString(ARG_PASSWORD, password).build())

    /**
     * Built during construction from args; a missing key yields an empty string rather than null.
     */
    private val viewModel = LoginFlow(args.getString(ARG_USERNAME, ""),
        args.getString(ARG_PASSWORD, ""),
        ServiceLocator2.getAuthManager())

    private lateinit var codeInput: EditText
    private lateinit var errorMessage: TextView
    private lateinit var resendCodeButton: TextView
    private lateinit var progressBar: ProgressBar

    /**
     * Created in onViewCreated; its callback types each received code into codeInput, which in
     * turn fires the text watcher.
     */
    private var smsReceiver: SmsOtpReceiver? = null

    override val trackingName: String? get() {
        return null
    }

    override fun onViewCreated(view: View, context: Context) {
        codeInput = view.findViewById(R.id.codeInput)
        errorMessage = view.findViewById(R.id.errorMessage)
        resendCodeButton = view.findViewById(R.id.resendCodeButton)
        progressBar = view.findViewById(R.id.progressBar)

        // Runs on every keystroke, so a code is submitted as soon as the trimmed field holds
        // exactly six characters.
        codeInput.addTextChangedListener(object : TextWatcherAdapter() {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                submitCode()
            }
        })
        // Returning true reports the editor action as handled.
        codeInput.setOnEditorActionListener { _, _, _ ->
            submitCode()
            true
        }

        codeInput.transformationMethod = HideReturnsTransformationMethod()
        // Resending means running the full login again with the stored credentials; the throttled
        // listener limits how often taps reach it.
        resendCodeButton.setOnClickListener(object : ThrottledClickListener() {
            override fun onThrottledClick(v: View) {
                viewModel.login()
            }
        })

        smsReceiver = SmsOtpReceiver(activity) {
            TextAnimator.typeText(codeInput, it)
        }
        smsReceiver?.startListening(applicationContext)

        observeViewModel()
    }

    private fun observeViewModel() {
        // Both subscriptions go into destroyViewDisposables, alongside the views their handlers
        // write to.
        viewModel.getState().subscribe {
            when (it) {
                is LoginFlow.State.Initial -> {
                    hideProgress()
                    clearError()
                    resendCodeButton.isEnabled = true
                    codeInput.requestFocus()
                }
                is LoginFlow.State.LoadingState -> {
                    showProgress()
                    clearError()
                    resendCodeButton.isEnabled = false
                    // Clearing the field fires the text watcher, but an empty code fails the
                    // length check, so nothing is submitted.
                    codeInput.setText("")
                    smsReceiver?.startListening(applicationContext)
                }
                is LoginFlow.State.VerifyingState -> {
                    showProgress()
                    clearError()
                    resendCodeButton.isEnabled = false
                }
                is LoginFlow.State.FailedState -> {
                    hideProgress()
                    resendCodeButton.isEnabled = true
                    // Only a wrong code tints the input with the error color. ErrorState shows a
                    // message but leaves the tint unchanged.
                    showError(activity?.getString(R.string.SignIn_Error), true)
                    codeInput.requestFocus()
                }
                is LoginFlow.State.ErrorState -> {
                    hideProgress()
                    resendCodeButton.isEnabled = true
                    showError(activity?.getString(R.string.App_Error))
                }
            }
        }.addTo(destroyViewDisposables)

        viewModel.getTransitions().subscribe {
            when (it) {
                is LoginFlow.Transition.OtpVerified -> getNavigationHost()?.completeLogin()
            }
        }.addTo(destroyViewDisposables)
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)

        activity?.unregisterReceiver(smsReceiver)
    }

    private fun getNavigationHost(): SignInController? {
        // The cast targets a nullable type, so a null parent gives null, while a parent of any
        // other type throws ClassCastException.
        return parentController as SignInController?
    }

    private fun clearError() {
        errorMessage.visibility = View.INVISIBLE
        codeInput.tintBackgroundFromAttr(R.attr.colorPrimary)
    }

    private fun submitCode() {
        // Trims every leading and trailing char up to and including the space char
        val code = codeInput.text.toString().trim { it <= ' ' }
        // Example: " 123456 " trims to six characters and is verified, while "12345" is dropped
        // without feedback.
        if (code.length == CODE_LENGTH) viewModel.verifyOtp(code)
    }

    /**
     * invalid defaults to false, so only the wrong-code branch changes the tint; message is null
     * when there is no activity.
     */
    private fun showError(message: String?, invalid: Boolean = false) {
        errorMessage.text = message
        errorMessage.visibility = View.VISIBLE
        if (invalid) codeInput.tintBackgroundFromAttr(R.attr.colorError)
    }

    private fun showProgress() {
        progressBar.visibility = View.VISIBLE
        // INVISIBLE keeps the input's space in the layout while the progress bar stands in for it.
        codeInput.visibility = View.INVISIBLE
        resendCodeButton.visibility = View.INVISIBLE
    }

    private fun hideProgress() {
        progressBar.visibility = View.GONE
        codeInput.visibility = View.VISIBLE
        resendCodeButton.visibility = View.VISIBLE
    }

    override fun createViewModels(): List<LegacyView> = listOf(viewModel)
}
