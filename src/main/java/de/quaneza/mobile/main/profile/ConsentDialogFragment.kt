/*
 * Shows consent dialogs that record whether the user agrees to a named consent, plus a separate
 * dialog that switches analytics tracking on or off. The consent dialog keeps its inputs in the
 * controller's argument bundle: a URL string resource, a consent label and a disagree-message
 * resource. createDialog builds the view through createContentView, takes over the Agree and
 * Disagree buttons, and then subscribes to the ConsentViewModel state stream. Each state drives
 * the progress bar, the error view, the listener and dismissal, and onDestroyView ends the
 * subscription. NoWebViewConsentDialog replaces the web page with a title and a message that holds
 * a clickable link.
 */
package de.quaneza.mobile.main.profile

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.annotation.StringRes

import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.ConsentResponseEvent
import de.quaneza.mobile.data.profile.ConsentChangeUseCase
import de.quaneza.mobile.data.profile.ConsentViewModel
import de.quaneza.mobile.deeplinks.util.applyClickSpan
import de.quaneza.mobile.deeplinks.util.setVisible
import de.quaneza.mobile.deeplinks.util.show
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.support.AlertDialogBuilder
import de.quaneza.mobile.support.BundleBuilder
import de.quaneza.mobile.support.DialogController
import de.quaneza.mobile.support.Navigator
import de.quaneza.mobile.widget.MessageView

import io.reactivex.disposables.Disposable

import androidx.appcompat.app.AlertDialog

/**
 * The argument keys must be set before consentLabel or consentStore is first read, because both
 * read them lazily.
 */
open class ConsentDialogFragment : DialogController {

    /**
     * Called with the final consent value, either from a ConsentResult state or from the tracking
     * dialog when the tracking flag changed.
     */
    fun interface OnConsentUpdatedListener {
        fun onConsentUpdated(consented: Boolean)
    }

    /**
     * Throws if the bundle has no label, so every construction path used for display must put
     * CONSENT_LABEL_KEY.
     */
    private val consentLabel: String by lazy { getArgs().getString(CONSENT_LABEL_KEY)!! }
    /**
     * Built on first use, which is the subscription in createDialog or a button click, so the
     * label must already be in the arguments.
     */
    private val consentStore: ConsentViewModel by lazy {
        val profileRepository = ServiceLocator2.provideProfileInteractor()
        ConsentViewModel(consentLabel, ConsentChangeUseCase(profileRepository))
    }
    /**
     * Both views are assigned in createDialog before the state subscription starts, so state
     * callbacks never see them unset.
     */
    private lateinit var errorView: MessageView
    private lateinit var progressBar: View
    private var disposable: Disposable? = null
    private var consentUpdatedListener: OnConsentUpdatedListener? = null

    constructor(arguments: Bundle?) : super(arguments)
    constructor() : super()

    /**
     *  @param disagreeRes message shown after the user disagrees
     */
    constructor(@StringRes urlRes: Int, consent: String, @StringRes disagreeRes: Int) : this() {
        // Writes into the bundle created by the no-arg super constructor; CONSENT_KEY holds the
        // disagree message resource, not the consent label.
        getArgs().putInt(URL_KEY, urlRes)
        getArgs().putString(CONSENT_LABEL_KEY, consent)
        getArgs().putInt(CONSENT_KEY, disagreeRes)
    }

    private fun onAgreeClicked(view: View) {
        updateConsent(true)
    }

    private fun onDisagreeClicked(view: View) {
        updateConsent(false)
    }

    /**
     * Logs the analytics event as soon as the change is requested, before the store reports
     * whether it succeeded.
     */
    private fun updateConsent(consented: Boolean) {
        consentStore.changeConsent(consented)
        AnalyticsTracker.getInstance(getActivity()).logEvent(ConsentResponseEvent(consentLabel, consented))
    }

    private fun observeConsentState() {
        // The handle is kept so onDestroyView can stop delivery to views that are being torn down.
        disposable = consentStore.getState().subscribe { state -> onConsentState(state) }
    }

    private fun onConsentState(state: ConsentViewModel.ConsentState) {
        // The progress bar is visible only in LoadingState; every other state hides it.
        progressBar.setVisible(state is ConsentViewModel.ConsentState.LoadingState)

        // Collapses a previous error as soon as any non-error state arrives, so a retry clears the
        // old message.
        if (state !is ConsentViewModel.ConsentState.ErrorState) {
            errorView.collapse()
        }

        when (state) {
            is ConsentViewModel.ConsentState.ConsentResult -> handleConsentResult(state)
            ConsentViewModel.ConsentState.CompletedState -> dismissDialog()
            ConsentViewModel.ConsentState.ErrorState -> errorView.showMessageRes(R.string
                    .App_Error)
            ConsentViewModel.ConsentState.LoadingState -> progressBar.show()
        }
    }

    /**
     * The listener hears the result before the dialog closes; a refusal also opens a follow-up
     * alert with the stored disagree message.
     */
    private fun handleConsentResult(result: ConsentViewModel.ConsentState.ConsentResult) {
        val isConsented = result.isConsented
        consentUpdatedListener?.onConsentUpdated(isConsented)

        if (isConsented.not()) {
            // Throws if the controller is no longer attached to an activity when the result
            // arrives.
            AlertDialogBuilder(getActivity()!!)
                    .setMessage(getArgs().getInt(CONSENT_KEY))
                    .setPositiveButton(R.string.App_OK, null)
                    .show()
        }

        dismissDialog()
    }

    /**
     * Subclasses override this to supply other content, but it must contain R.id.progress_bar and
     * R.id.consentErrorView, because createDialog looks both up.
     */
    open fun createContentView(inflater: LayoutInflater): View {
        val contentView = LayoutInflater.from(getActivity())
                .inflate(R.layout.consent_dialog_content, null, false)

        val webView = contentView.findViewById<WebView>(R.id.web_view)
        webView.loadUrl(getActivity()!!.getString(getArgs().getInt(URL_KEY)))
        // onPageFinished fires asynchronously after createDialog has assigned progressBar, so the
        // field is set by the time this runs.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                progressBar.visibility = View.GONE
            }
        }

        return contentView
    }

    /**
     * Returns this so it can be chained directly onto a factory call.
     */
    fun setOnConsentUpdatedListener(
            onConsentUpdatedListener: OnConsentUpdatedListener): ConsentDialogFragment {
        this.consentUpdatedListener = onConsentUpdatedListener
        return this
    }

    override fun createDialog(inflater: LayoutInflater): Dialog {
        val activity = getActivity()!!

        val contentView = createContentView(inflater)
        progressBar = contentView.findViewById(R.id.progress_bar)
        errorView = contentView.findViewById(R.id.consentErrorView)

        // The buttons get null listeners here and real ones only after show(), when getButton can
        // return them.
        val alertDialog = AlertDialogBuilder(activity)
                .setView(contentView)
                .setPositiveButton(R.string.App_Agree, null)
                .setNegativeButton(R.string.App_Disagree, null)
                .show()

        // These listeners replace the dialog's own click handling, so a tap does not dismiss the
        // dialog. It closes only on a ConsentResult or CompletedState.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener { view -> onAgreeClicked(view) }
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener { view -> onDisagreeClicked(view) }

        observeConsentState()

        return alertDialog
    }

    /**
     * Dispose comes before refresh, so states emitted from now on no longer reach this
     * controller's views.
     */
    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        disposable?.dispose()
        consentStore.refresh()
    }

    companion object Factory {
        private const val URL_KEY = "url"
        private const val CONSENT_LABEL_KEY = "consent_label"
        private const val CONSENT_KEY = "consent"

        private fun acceptConsent(activity: Activity, dialog: DialogInterface, which: Int) {
            val tracker = AnalyticsTracker.getInstance(activity)
            tracker.setTrackingEnabled(true)
        }

        private fun rejectConsent(activity: Activity, dialog: DialogInterface, which: Int) {
            val tracker = AnalyticsTracker.getInstance(activity)
            tracker.setTrackingEnabled(false)
        }

        /**
         * Example: tracking was false when the dialog opened and the user taps Agree, so
         * afterwards it is true, the values differ and the listener gets true. Tapping Agree while
         * already enabled, or closing with back, leaves the flag unchanged, so the listener is not
         * called.
         */
        private fun syncConsentOnDismiss(activity: Activity,
                                         wasTrackingEnabledBeforeDialogOpened: Boolean, listener: ConsentDialogFragment.OnConsentUpdatedListener?, dialog: DialogInterface) {
            val tracker = AnalyticsTracker.getInstance(activity)
            val hasTrackingBeenEnabledAfterDialogClosed = tracker.isTrackingEnabled()
            val hasTrackingStateChanged = wasTrackingEnabledBeforeDialogOpened !=
                    hasTrackingBeenEnabledAfterDialogClosed
            if (hasTrackingStateChanged && listener != null) {
                listener.onConsentUpdated(hasTrackingBeenEnabledAfterDialogClosed)
            }
        }

        /**
         * Uses the variant without a web view; the privacy-policy string is the link text and
         * App_PrivacyURL is its target.
         */
        fun createAppointmentConsent(): ConsentDialogFragment {
            return  NoWebViewConsentDialog(R.string.Profile_Appointment_Consent_Title,
                            R.string.Profile_Appointment_Consent_Message,
                            R.string.Profile_Appointment_Consent_PrivacyPolicy,
                            R.string.App_PrivacyURL,
                            "online_doctor_appointment_3rd_party",
                    R.string.Profile_Consent_Appointment_Disagree)

        }

        /**
         * The string label names the consent for both ConsentViewModel and ConsentResponseEvent.
         */
        fun createVideoConsultationConsent(): ConsentDialogFragment {
            return ConsentDialogFragment(
                    R.string.App_VideoConsultationConsentURL,
                    "video_consultation",
                    R.string.App_VideoConsultationDisagreeDisclaimer) }


        fun createPaymentDataConsent(): ConsentDialogFragment {
            return ConsentDialogFragment(
                    R.string.App_PaymentExtractionConsentURL,
                    "payment_data_extraction",
                    R.string.App_PaymentExtractionDisagreeDisclaimer) }

        fun createHealthXConsent(): ConsentDialogFragment {
            return ConsentDialogFragment(
                    R.string.HealthX_TermsAndConditionsUrl,
                    "health_x_participation",
                    R.string.HealthX_Consent_Message) }

        /**
         * Returns null without an activity. Otherwise it shows the dialog at once and returns it
         * already visible.
         */
        fun createTrackingDialog(activity: Activity?,
                                 listener: OnConsentUpdatedListener?): AlertDialog? {
            if (activity == null) { return null }

            val privacyPolicyUrl = activity.getText(R.string.App_PrivacyURL).toString()
            val linkText = activity.getString(R.string.Tracking_Link)
            // The link text is put into the message's format argument, and applyClickSpan then
            // finds that same text and makes it open the privacy URL.
            val message = activity.getString(R.string.Tracking_Message, linkText)

            val messageSpannable = SpannableString(message).applyClickSpan(
                    linkText,
                    { Navigator.openUrl(activity, privacyPolicyUrl) },
                    true
            )

            // The flag is read before the dialog is shown, so the dismiss handler can compare it
            // with the value after the user's choice.
            val wasTrackingEnabledBeforeDialogOpened = AnalyticsTracker.getInstance(activity)
                    .isTrackingEnabled()

            val alertDialog = AlertDialogBuilder(activity)
                    .setTitle(R.string.Tracking_Title)
                    .setMessage(messageSpannable)
                    .setPositiveButton(R.string.App_Agree) { dialog, which -> acceptConsent(activity, dialog,
                            which) }
                    .setNegativeButton(R.string.App_Disagree) { dialog, which -> rejectConsent(activity, dialog,
                            which) }
                    .setOnDismissListener { dialog ->
                        syncConsentOnDismiss(activity,
                                wasTrackingEnabledBeforeDialogOpened, listener, dialog)
                    }
                    .show()

            // The message TextView exists only after show(); without LinkMovementMethod the click
            // span would not respond to taps.
            alertDialog.findViewById<TextView>(android.R.id.message)?.movementMethod =
                    LinkMovementMethod.getInstance()

            return alertDialog
        }
    }

    /**
     * Its extra keys are public, while URL, label and disagree keys are the parent's private ones.
     */
    class NoWebViewConsentDialog: ConsentDialogFragment {

        companion object {
            const val TITLE_RES_KEY =  "arg_title_res"
            const val MESSAGE_RES_KEY = "arg_message_res"
            const val REPLACEMENT_RES_KEY = "arg_replacement_res"
        }

        constructor(arguments: Bundle?) : super(arguments)
        constructor() : this(null)

        /**
         * Puts all six values into one bundle passed to the parent constructor, including the keys
         * the parent reads lazily.
         */
        constructor(@StringRes titleRes: Int,
                    @StringRes messageRes: Int,
                    @StringRes replacementRes: Int,
                    @StringRes urlRes: Int, consent: String, @StringRes disagreeRes: Int) : this(
                BundleBuilder()
                        .putInt(TITLE_RES_KEY,titleRes)
                        .putInt(MESSAGE_RES_KEY,messageRes)
                        .putInt(REPLACEMENT_RES_KEY,replacementRes)
                        .putInt(URL_KEY, urlRes)
                        .putString(CONSENT_LABEL_KEY, consent)
                        .putInt(CONSENT_KEY, disagreeRes)
                        .bundle)

        /**
         * Inflates with the given inflater rather than the activity, and the layout must still
         * provide the progress bar and error view ids.
         */
        override fun createContentView(inflater: LayoutInflater): View {
            val contentView = inflater.inflate(R.layout.consent_dialog_content_no_webview, null,
                    false)

            val activity = getActivity()!!
            val titleContent = contentView.findViewById<TextView>(R.id.titleContent)
            val messageContent = contentView.findViewById<TextView>(R.id.messageContent)

            val urlText = activity.getText(getArgs().getInt(URL_KEY)).toString()
            val replacementText = activity.getString(getArgs().getInt(REPLACEMENT_RES_KEY))

            // MESSAGE_RES_KEY's string must take one format argument. The replacement text fills
            // it, and applyClickSpan then makes that text a link to urlText.
            val messageFormatted = activity.getString(getArgs().getInt(MESSAGE_RES_KEY),
                    replacementText)

            val messageSpannable = SpannableString(messageFormatted).applyClickSpan(
                    replacementText,
                    { Navigator.openUrl(activity, urlText) },
                    true
            )

            titleContent.setText(getArgs().getInt(TITLE_RES_KEY))
            messageContent.setText(messageSpannable)
            messageContent.movementMethod = LinkMovementMethod.getInstance()

            return contentView
        }

    }
}
