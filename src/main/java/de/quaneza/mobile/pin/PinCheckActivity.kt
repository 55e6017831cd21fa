package de.quaneza.mobile.pin

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import de.quaneza.mobile.BaseActivity
import de.quaneza.mobile.OttoApplication
import de.quaneza.mobile.R
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.di.PreferenceStores
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.support.KeyboardUtils
import de.quaneza.mobile.deeplinks.util.makeInvisible
import de.quaneza.mobile.deeplinks.util.show
import de.quaneza.mobile.widget.DismisseableEditText

/**
 * Asks for the PIN or biometric authentication to unlock the app.
 */
class PinCheckActivity : BaseActivity(), TextView.OnEditorActionListener, DismisseableEditText.OnBackPressedListener  {

    private lateinit var pinInput: DismisseableEditText
    private lateinit var biometricContainer: ViewGroup
    private lateinit var pinErrorMessage: TextView

    private var pinStore: PinManager? = null
    private var timeoutDialog: PinTimeoutDialog? = null

    private lateinit var handler: Handler

    /**
     * Created on first use, which is the first launch or cancel. Callbacks run on the main
     * executor, so they may touch views directly.
     */
    private val biometricPrompt: BiometricPrompt by lazy {
        val executor = ContextCompat.getMainExecutor(this)
        BiometricPrompt(this, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                DebugLog.debug("Authentication error: $errorCode - $errString")
                // The three cancel codes are the user closing the prompt or the app cancelling it
                // through cancelBiometric().
                if (errorCode != BiometricPrompt.ERROR_USER_CANCELED && errorCode != BiometricPrompt.ERROR_CANCELED && errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                    // Only show errors when user did not cancel manually
                    Toast.makeText(applicationContext, errString, Toast.LENGTH_SHORT).show()
                }
                // in any case - show the biometric button again to allow a retry
                showBiometricContainer()
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                // unlock after a short delay
                handler.postDelayed({
                    unlockApp()
                }, UNLOCK_DELAY_MS)
            }

            // A rejected biometric keeps the prompt open for another attempt, so there is nothing
            // to update here.
            override fun onAuthenticationFailed() {
                DebugLog.debug("Authentication failed")
            }
        })
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.pin_check_activity)

        // bind views
        val pinContainer = findViewById<View>(R.id.pinContainer)
        pinInput = findViewById(R.id.pinInput)
        biometricContainer = findViewById(R.id.biometricContainer)
        pinErrorMessage = findViewById(R.id.pinErrorMessage)

        // bind view logic
        pinStore = PreferenceStores.getPinStore()
        handler = Handler(Looper.getMainLooper())
        pinInput.setOnEditorActionListener(this)
        pinInput.setListener(this)
        // Returning false keeps the field's default touch handling, such as focus and cursor
        // placement.
        pinInput.setOnTouchListener { v, event -> onPinTouch(v, event) }
        pinContainer.setOnClickListener { v -> onPinContainerClick(v) }
    }

    override fun onDestroy() {
        super.onDestroy()
        KeyboardUtils.hideKeyboard(pinInput)

        // Drops a delayed unlock still waiting in the queue.
        handler.removeCallbacksAndMessages(null)

        // Close the timeout dialog without starting biometric on the destroyed activity.
        timeoutDialog?.setOnDismissListener(null)
        timeoutDialog?.dismiss()
        timeoutDialog = null
    }

    override fun onResume() {
        super.onResume()

        // show timeout popup or start biometric
        if (intent.getBooleanExtra(EXTRA_TIMEOUT_POPUP, false)) {
            // One dialog is kept per activity and shown only when not already visible, so repeated
            // resumes never stack dialogs. Biometric starts only after it is dismissed.
            val dialog = timeoutDialog ?: PinTimeoutDialog(this).also {
                timeoutDialog = it
            }

            if (!dialog.isShowing) {
                dialog.setOnDismissListener(::onTimeoutDismissed)
                dialog.show()
            }
        } else {
            startBiometricIfAvailable()
        }
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        return when {
            // A key-driven editor action can arrive for both down and up. Submitting only on the
            // non-down call avoids checking the same PIN twice.
            event != null && event.action == KeyEvent.ACTION_DOWN -> {
                // ignore key down, submit on key up or editor action
                true
            }
            else -> {
                submitPin()
                true
            }
        }
    }

    /**
     * Back sends the task home instead of finishing, so this screen is never popped off the
     * activity it covers.
     */
    override fun onBackPressed() {
        val intent = Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    /**
     * Back pressed inside the PIN field only hides the keyboard and drops focus.
     */
    override fun onEditTextBackPressed() {
        // hide keyboard if back pressed in pin input
        clearPinInput()
    }

    override fun isMaintenanceCheckEnabled(): Boolean {
        return false
    }

    private fun onTimeoutDismissed(dialog: DialogInterface) {
        startBiometricIfAvailable()
    }

    private fun onPinTouch(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            // show keyboard when the input is touched
            showKeyboardAndCancel()
        }

        return false
    }

    private fun onPinContainerClick(v: View) {
        // hide keyboard when the background is clicked
        clearPinInput()
    }

    private fun submitPin() {
        val pinManager = pinStore ?: return

        // A matching PIN unlocks. Otherwise isLocked decides between clearing the PIN with
        // logout and showing the retry error.
        if (pinManager.checkPin(pinInput.text.toString())) {
            unlockApp()
        } else if (pinManager.isLocked()) {
            // clear pin on forgotten passcode
            pinManager.clear()
            ServiceLocator2.getAuthManager().logout()
        } else {
            // reset to empty and show error
            pinInput.setText(null)
            showPinError()
        }
    }

    private fun showPinError() {
        val pinManager = pinStore ?: return
        // version is read as the number of failed tries so far.
        val currentTries = pinManager.getTries()

        // INVISIBLE rather than GONE keeps the layout from shifting when the message appears.
        pinErrorMessage.visibility = if (currentTries == 0) View.INVISIBLE else View.VISIBLE
        if (currentTries > 0) {
            // Shows the tries left out of 3. For example, currentTries 1 shows 2.
            pinErrorMessage.text = getString(R.string.SignIn_PasscodeUnlockError, 3 - currentTries)
        }
    }

    private fun clearPinInput() {
        KeyboardUtils.hideKeyboard(pinInput)
        pinInput.clearFocus()
    }

    /**
     * Typing a PIN and the biometric prompt exclude each other, so touching the field cancels the
     * prompt.
     */
    private fun showKeyboardAndCancel() {
        KeyboardUtils.showKeyboard(pinInput)
        cancelBiometric()
    }

    private fun startBiometricIfAvailable() {
        // The isFinishing check keeps a prompt from opening on an activity that is already
        // closing, such as right after unlock.
        if (!isFinishing && isBiometricAvailable()) {
            setupBiometricAuth()
        }
    }
    
    private fun onBiometricContainerClick(v: View) {
        launchBiometricPrompt()
    }

    /**
     * Launch biometric prompt.
     */
    private fun setupBiometricAuth() {
        // The retry click listener is only attached when biometrics are available, so otherwise
        // the container stays inert.
        biometricContainer.setOnClickListener(::onBiometricContainerClick)
        launchBiometricPrompt()
    }

    private fun isBiometricAvailable(): Boolean {
        // BIOMETRIC_WEAK accepts any enrolled biometric of class 2 or stronger.
        return BiometricManager.from(this).canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
    }

    private fun showBiometricContainer() {
        // Keep the Sign In with Touch/Face ID button visible if the device supports Touch/Face ID
        if (isBiometricAvailable()) {
            biometricContainer.show()
        }
    }

    /**
     * The button hides while the prompt is up. onAuthenticationError and cancelBiometric show it
     * again.
     */
    private fun launchBiometricPrompt() {
        // make sure pin keyboard is dismissed
        clearPinInput()

        // show biometric popup
        biometricPrompt.authenticate(buildBiometricPromptInfo())
        hideBiometricContainer()
    }

    private fun hideBiometricContainer() {
        biometricContainer.makeInvisible()
    }

    private fun cancelBiometric() {
        // allow biometric button to be visible again
        showBiometricContainer()

        // dismiss the biometric prompt, if any
        biometricPrompt.cancelAuthentication()
    }

    /**
     * A negative button text is required when device credentials aren't allowed, or build()
     * throws.
     */
    private fun buildBiometricPromptInfo(): BiometricPrompt.PromptInfo {
        return BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.PinUnlock_Biometric_Title))
                .setNegativeButtonText(getString(R.string.App_Cancel))
                .build()
    }

    private fun unlockApp() {
        // The app is marked validated before finish(), so the flag is already set when the
        // activity underneath resumes.
        pinStore?.resetTries()

        val application = applicationContext as OttoApplication
        application.setPinValidated(true)

        finish()
    }

    companion object {
        /**
         * When this boolean extra is true, the timeout dialog shows first and biometric waits
         * until it is dismissed.
         */
        const val EXTRA_TIMEOUT_POPUP = "extra_timeout_popup"

        /**
         * Delay before unlocking after a successful biometric authentication.
         */
        private const val UNLOCK_DELAY_MS = 50L
    }
}
