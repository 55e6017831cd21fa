/*
 * Bottom sheet that asks for payment data extraction consent through two link checkboxes and an
 * agree button. Ticking either box sends both checked states to the viewed-consent presenter, and
 * its state enables or disables the agree button. Agreeing sends a consent change to the lazily
 * built consent view model and logs an analytics event. Every non-loading consent state notifies
 * the listener and dismisses the sheet. Dismissing refreshes the consent model, records the sheet
 * as viewed and disposes the subscriptions made in onCreate.
 */
package de.quaneza.mobile.main.documents.payment

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.StringRes

import com.google.android.material.bottomsheet.BottomSheetBehavior

import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.ConsentResponseEvent
import de.quaneza.mobile.data.documents.payment.ViewedConsentPresenter
import de.quaneza.mobile.data.profile.ConsentChangeUseCase
import de.quaneza.mobile.data.profile.ConsentViewModel
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.support.Navigator
import de.quaneza.mobile.deeplinks.util.setLinkText
import de.quaneza.mobile.deeplinks.util.show
import de.quaneza.mobile.widget.TrackedBottomSheetDialog

import io.reactivex.disposables.CompositeDisposable

class PaymentConsentSheet(context: Context, private val listener: ConsentListener) :
    TrackedBottomSheetDialog(context) {

    private val containerView =
        LayoutInflater.from(context).inflate(R.layout.consent_bottomsheet, null, false) as ViewGroup
    private val closeButton = containerView.findViewById<ImageView>(R.id.consentClose)
    private val agreeButton = containerView.findViewById<TextView>(R.id.consentAgree)
    private val messageText: TextView = containerView.findViewById(R.id.consentMessage)
    private val consentCheckBox: CheckBox = containerView.findViewById(R.id.consentBlock)
    private val conditionsCheckBox: CheckBox = containerView.findViewById(R.id.conditionsBlock)
    private val progressContainer: View = containerView.findViewById(R.id.progressContainer)

    private val disposables = CompositeDisposable()

    /**
     * Wraps the adapter over the interactions recorder, so markViewed in dismiss records the
     * payment-consent interaction.
     */
    private val viewModel: ViewedConsentPresenter =
        ViewedConsentPresenter(ConsentTrackerAdapter(ServiceLocator2.provideInteractionsRecorder()))

    /**
     * Built on first access, which is observeViewModels in onCreate; the topic key matches the one
     * logged in setExtractionConsent.
     */
    private val consentViewModel: ConsentViewModel by lazy {
        ConsentViewModel(
            "payment_data_extraction",
            ConsentChangeUseCase(
                ServiceLocator2.provideProfileInteractor()
            )
        )
    }

    override fun dismiss() {
        // The isShowing guard keeps the refresh, viewed marking and disposal to one run when
        // dismiss is called again, for example from handleConsentState and then by the caller.
        if (isShowing) {
            consentViewModel.refresh()
            viewModel.markViewed()
            disposables.dispose()
        }
        super.dismiss()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Posting defers the shift until after attach returns instead of running it inside the
        // attach callback.
        agreeButton.post { adjustAfterAttach() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The content view is set before super.onCreate, and `behavior` is used further down.
        setContentView(containerView)
        super.onCreate(savedInstanceState)

        agreeButton.setOnClickListener(::onAgreeClicked)
        setupConsentCheckBox(
            consentCheckBox,
            R.string.App_PaymentExtractionConsentURL,
            R.string.Documents_Payment_Consent_TermsLink,
            R.string.Documents_Payment_Consent_Terms
        )
        setupConsentCheckBox(
            conditionsCheckBox,
            R.string.App_PaymentExtractionConditionsURL,
            R.string.Documents_Payment_Consent_Terms_Gini_Placeholder,
            R.string.Documents_Payment_Consent_Terms_Gini
        )

        closeButton.setOnClickListener(::onSheetCloseClicked)
        observeViewModels()

        // Registered after the content is set, because the callback works on the sheet view that
        // hosts it.
        behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // keep the agree button visible while the sheet is moving
                shiftAgreeButton(bottomSheet)
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
            }
        })
    }

    private fun adjustAfterAttach() {
        // The inflated container's parent is the sheet view whose visible area drives the shift.
        shiftAgreeButton(containerView.parent as View)
    }

    private fun onAgreeClicked(view: View) {
        setExtractionConsent(true)
    }

    private fun onSheetCloseClicked(view: View) {
        dismiss()
    }

    /**
     * Only the agree button calls this, always with true; the analytics event uses the same topic
     * key as the consent model.
     */
    private fun setExtractionConsent(consented: Boolean) {
        consentViewModel.changeConsent(consented)

        AnalyticsTracker.getInstance(context).logEvent(
            ConsentResponseEvent("payment_data_extraction", consented)
        )
    }

    private fun setupConsentCheckBox(
        checkBox: CheckBox,
        @StringRes urlRes: Int,
        @StringRes linkRes: Int,
        @StringRes textRes: Int
    ) {
        val url = checkBox.context.getText(urlRes).toString()
        val linkText = checkBox.context.getString(linkRes)
        // The link text is passed as the format argument of the full message, so the clickable
        // part is located inside the formatted string.
        val messageText = checkBox.context.getString(textRes, linkText)
        val linkText2 = SpannableString(linkText)
        checkBox.setLinkText(messageText, linkText2, underline = false) {
            Navigator.openUrl(checkBox.context, url)
        }

        // Both checkboxes share this listener.
        checkBox.setOnCheckedChangeListener(::onConsentCheckChanged)
    }

    private fun onConsentCheckChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Reads both boxes instead of the callback's arguments, so the presenter always gets the
        // pair whichever box changed.
        viewModel.updateConsent(consentCheckBox.isChecked, conditionsCheckBox.isChecked)
    }

    /**
     * offset is how far the sheet reaches below its visible rectangle. For example, a sheet bottom
     * of 2000 with a visible bottom of 1700 gives 300. With a button height of 120 and a message
     * bottom of 500, 60 + 300 < 500 holds, so the button moves up by 300. If the check fails,
     * translationY keeps its earlier value.
     */
    private fun shiftAgreeButton(sheetView: View) {
        val r = Rect()
        sheetView.getGlobalVisibleRect(r)
        val offset = sheetView.bottom - r.bottom
        if (agreeButton.height / 2 + offset < messageText.bottom) {
            //move button above combined consent checkbox and text message
            agreeButton.translationY = -offset.toFloat()
        }
    }

    private fun observeViewModels() {
        // Both subscriptions go into disposables, which dismiss disposes.
        consentViewModel.getState().subscribe(::handleConsentState).addTo(disposables)
        viewModel.observeState().subscribe(::updateAgreeEnabled).addTo(disposables)
    }

    /**
     * The button is enabled only while the presenter reports consentEnabled.
     */
    private fun updateAgreeEnabled(state: ViewedConsentPresenter.ConsentState) {
        agreeButton.isEnabled = state.consentEnabled
    }

    private fun handleConsentState(state: ConsentViewModel.ConsentState) {
        // A result, completion and error are all handled alike: the listener's onConsentRejected
        // runs and the sheet closes. Only loading shows the progress overlay.
        when (state) {
            is ConsentViewModel.ConsentState.ConsentResult,
            ConsentViewModel.ConsentState.CompletedState,
            ConsentViewModel.ConsentState.ErrorState -> {
                listener.onConsentRejected()
                dismiss()
            }
            ConsentViewModel.ConsentState.LoadingState -> {
                progressContainer.show()
            }
        }
    }

    /**
     * A fun interface, so callers can pass a lambda.
     */
    fun interface ConsentListener {
        fun onConsentRejected()
    }
}
