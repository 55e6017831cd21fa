/*
 * Shows a screen where the user types an IBAN and confirms it through IbanViewModel. Each text
 * change is passed to onIbanChanged, and the confirm button or the keyboard's Done action hides
 * the keyboard and calls validateIban with the current text. The view model's state stream drives
 * the button's enabled state, the spinner and the field's error text. Its ResetTransition sends a
 * confirm event and pushes IbanAddedAlertController. The Listener is only told about closing when
 * a caller invokes notifyClosed.
 */
package de.quaneza.mobile.main.documents.upload

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.textfield.TextInputLayout
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.events.RequestIbanConfirmEvent
import de.quaneza.mobile.data.documents.IbanViewModel
import de.quaneza.mobile.data.documents.IbanViewModel.IbanViewModelFactory
import de.quaneza.mobile.data.profile.BankAccountDeleteUseCase
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.support.KeyboardUtils
import de.quaneza.mobile.support.SlideTransition
import de.quaneza.mobile.deeplinks.util.addTextChangeCallback
import de.quaneza.mobile.deeplinks.util.getControllerString
import de.quaneza.mobile.deeplinks.util.getTextString
import de.quaneza.mobile.deeplinks.util.sendEvent
import de.quaneza.mobile.deeplinks.util.setVisible
import de.quaneza.mobile.deeplinks.util.viewModelFor
import de.quaneza.mobile.widget.ViewModelController
import de.quaneza.mobile.widget.WidgetMarker

class RequestIbanController(args: Bundle? = null) :
    ViewModelController(args, R.layout.request_iban_controller) {

    var listener: Listener? = null

    /**
     * Built lazily through the factory, which wraps the profile interactor from ServiceLocator2 in
     * a BankAccountDeleteUseCase.
     */
    private val viewModel: IbanViewModel by viewModelFor {
        val profileRepository = ServiceLocator2.provideProfileInteractor()
        val useCase = BankAccountDeleteUseCase(profileRepository)
        IbanViewModelFactory(useCase)
    }

    private lateinit var closeButton: View
    private lateinit var ibanContainer: TextInputLayout
    private lateinit var ibanEditText: EditText
    private lateinit var confirmButton: Button
    private lateinit var confirmProgress: ProgressBar

    override fun onViewCreated(view: View, context: Context) {
        super.onViewCreated(view, context)

        closeButton = view.findViewById(R.id.closeButton)
        ibanContainer = view.findViewById(R.id.ibanContainer)
        ibanEditText = view.findViewById(R.id.ibanEditText)
        confirmButton = view.findViewById(R.id.confirmButton)
        confirmProgress = view.findViewById(R.id.confirmProgress)

        closeButton.setOnClickListener(::onCloseClicked)
        ibanEditText.setOnEditorActionListener(::onEditorAction)
        ibanEditText.addTextChangeCallback { viewModel.onIbanChanged(it) }
        confirmButton.setOnClickListener(::onConfirmClicked)

        bindViewModel()
    }

    fun notifyClosed() {
        listener?.onClosed()
    }

    override val trackingName = "request_iban"

    private fun bindViewModel() {
        // The spinner shows whenever the state is ValidState. InvalidState picks the invalid-IBAN
        // message when isInputInvalid is true, otherwise the generic error; every other state
        // clears the error.
        viewModel.getState().subscribe { state ->
            showLoading(state is IbanViewModel.IbanState.ValidState)
            confirmButton.isEnabled = state.isValid
            if (state is IbanViewModel.IbanState.InvalidState) {
                ibanContainer.error =
                    if (state.isInputInvalid) getControllerString(R.string.Bkv_Invalid_Iban)
                    else getControllerString(R.string.App_Error)
            } else {
                ibanContainer.error = null
            }
        }
        // ResetTransition is the only effect handled here, and it always leads to the next screen.
        viewModel.getTransitions().subscribe { effect ->
            when (effect) {
                IbanViewModel.IbanTransition.ResetTransition -> openNextScreen()
            }
        }
    }

    private fun showLoading(show: Boolean) {
        // The label is cleared while loading so the progress bar is not drawn over text; setText
        // restores the confirm label.
        if (show) confirmButton.text = "" else confirmButton.setText(R.string.Bkv_confirm)
        confirmProgress.setVisible(show)
    }

    private fun openNextScreen() {
        sendEvent(RequestIbanConfirmEvent(true))
        val controller = IbanAddedAlertController()
        // Makes this controller the alert's targetController, so the alert can reach back to it
        // through Conductor.
        controller.targetController = this
        router.pushController(RouterTransaction.with(controller).pushChangeHandler(SlideTransition()))
    }

    private fun onCloseClicked(view: View) {
        // Closing behaves like a back press; if the controller has no activity, nothing happens.
        activity?.onBackPressed()
    }

    private fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Done submits only while the confirm button is enabled, matching the button. Returning
        // false for any other case leaves the action to the default editor handling.
        if (actionId == EditorInfo.IME_ACTION_DONE && confirmButton.isEnabled) {
            submitIban()
            return true
        }
        return false
    }

    private fun onConfirmClicked(view: View) {
        submitIban()
    }

    private fun submitIban() {
        // The keyboard is hidden before validation starts.
        KeyboardUtils.hideKeyboard(ibanContainer)
        viewModel.validateIban(ibanEditText.getTextString())
    }

    fun interface Listener : WidgetMarker {
        fun onClosed()
    }
}
