/*
 * Shows a feedback form for a proposal or settlement feedback object passed in the argument
 * bundle, and submits it through a FeedbackViewModel. The view model's state stream sets whether
 * the submit button is enabled and whether it shows loading, while its separate event stream
 * pushes a nested success screen. The text watcher and both subscriptions are set up in
 * onViewCreated and released in onDestroyView, so they live only as long as the view. View-model
 * state is saved to and restored from the view-state bundle, so a half-finished form survives view
 * recreation.
 */
package de.quaneza.mobile.main.profile

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.textfield.TextInputEditText
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.FeedbackSendProposalEvent
import de.quaneza.mobile.data.feedback.FeedbackData
import de.quaneza.mobile.data.feedback.FeedbackViewModel
import de.quaneza.mobile.data.feedback.LabFeedback
import de.quaneza.mobile.data.feedback.ProposalFeedback
import de.quaneza.mobile.deeplinks.util.addTextChangeCallback
import de.quaneza.mobile.deeplinks.util.getSerializableValue
import de.quaneza.mobile.deeplinks.util.setTextIfChanged
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.main.TitledController
import de.quaneza.mobile.support.BundleBuilder
import de.quaneza.mobile.support.KeyboardUtils
import de.quaneza.mobile.widget.EditTextCounter
import de.quaneza.mobile.widget.StatefulActionButton
import de.quaneza.ui.toolbar.OttoToolbar
import io.reactivex.disposables.Disposable
import java.io.Serializable

class ProfileFeedbackController(args: Bundle? = null) : ProfileDetailController(args) {

    override val trackingName: String = "feedback"

    /**
     * The feedback is serialized into the args bundle so it survives controller recreation by the
     * router; the lazy property below reads it back.
     */
    constructor(feedback: FeedbackData) : this(
        BundleBuilder().putSerializable(FEEDBACK_KEY, feedback).build()
    )

    /**
     * The non-null assertion throws on first access if the bundle lacks FEEDBACK_KEY, as with the
     * no-argument constructor.
     */
    private val feedback: FeedbackData by lazy {
        args?.getSerializableValue<FeedbackData>(FEEDBACK_KEY)!!
    }

    /**
     * Lazily created and held for the controller's lifetime, so its state outlives each view;
     * onDestroyView refreshes it rather than dropping it.
     */
    private val interactor: FeedbackViewModel by lazy {
        FeedbackViewModel(ServiceLocator2.provideFeedbackInteractor())
    }

    private lateinit var commentEditText: TextInputEditText
    private lateinit var submitButton: StatefulActionButton
    private lateinit var commentCounter: EditTextCounter

    private lateinit var commentTextWatcher: TextWatcher

    /**
     * Kept so onDestroyView can dispose them; each onViewCreated replaces them with new
     * subscriptions.
     */
    private var stateSubscription: Disposable? = null
    private var eventSubscription: Disposable? = null

    override fun onRestoreViewState(view: View, savedViewState: Bundle) {
        interactor.setState(savedViewState.getSerializable(VIEW_MODEL_STATE_KEY))
    }

    override fun onSaveViewState(view: View, outState: Bundle) {
        // The safe cast stores null instead of throwing when the view model's state is not
        // Serializable.
        outState.putSerializable(VIEW_MODEL_STATE_KEY, interactor.getState() as? Serializable)
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(R.layout.profile_feedback_controller, container, false)
    }

    override fun getSubmitTitleResId(): Int {
        // Settlement feedback (LabFeedback) gets its own title; any other type, such as
        // ProposalFeedback, uses the app feedback title.
        return when (feedback) {
            is LabFeedback -> R.string.Profile_Feedback
            else -> R.string.Profile_FeedbackApp
        }
    }

    override fun getSuccessMessageResId(): Int {
        return R.string.Profile_Feedback_Success
    }

    override fun setSubmitEnabled(enabled: Boolean) {
        submitButton.isEnabled = enabled
    }

    override fun updateLoadingState(isLoading: Boolean) {
        submitButton.setLoading(isLoading)
    }

    override fun showSuccessMessage() {
        // Set as target so the success screen's close button can call close() on this controller.
        val successController = FeedbackSuccessController()
        successController.targetController = this

        // As soon as a transition toward any controller other than the success screen starts, for
        // example popping back to this form, the listener removes itself and clears the toolbar
        // menu that the success screen installed.
        this.router.addChangeListener(object : ControllerChangeHandler.ControllerChangeListener {

            override fun onChangeStarted(
                to: Controller?,
                from: Controller?,
                isPush: Boolean,
                container: ViewGroup,
                handler: ControllerChangeHandler
            ) {
                if (to !is FeedbackSuccessController) {
                    router?.removeChangeListener(this)
                    // activity!! requires the controller to still be attached when the change
                    // begins.
                    activity!!.findViewById<OttoToolbar>(R.id.toolbar).clearMenu()
                }
            }

            override fun onChangeCompleted(
                to: Controller?,
                from: Controller?,
                isPush: Boolean,
                container: ViewGroup,
                handler: ControllerChangeHandler
            ) {
                // do nothing
            }

        })

        router?.pushController(RouterTransaction.with(successController))
    }

    override fun onViewCreated(view: View, context: Context) {
        commentEditText = view.findViewById(R.id.commentEditText)
        submitButton = view.findViewById(R.id.fabSubmitButton)
        commentCounter = view.findViewById(R.id.commentCounter)

        // Every edit is forwarded to the view model; the returned watcher is kept so onDestroyView
        // can detach it.
        commentTextWatcher = commentEditText.addTextChangeCallback {
            interactor.onInputChanged(it)
        }

        submitButton.setOnClickListener { submitFeedback(it) }

        commentCounter.attach(commentEditText)
        // Caps the comment counter at 1000 characters.
        commentCounter.setMaxSymbolCount(1000)

        view.findViewById<TextView>(R.id.feedbackLabel).setText(when (feedback) {
            is LabFeedback -> R.string.Profile_Feedback_Settlement_Label
            else -> R.string.Profile_FeedbackApp_Label
        })

        // Subscribed last so handleState only runs once the views above are bound.
        subscribeToViewModel()
    }

    override fun onDestroyView(view: View) {
        stateSubscription?.dispose()
        eventSubscription?.dispose()
        // Runs after disposal, so nothing it emits reaches the view being destroyed.
        interactor.refresh()

        commentEditText.removeTextChangedListener(commentTextWatcher)

        super.onDestroyView(view)
    }

    private fun subscribeToViewModel() {
        stateSubscription = interactor.states.subscribe(this::handleState)

        eventSubscription = interactor.events.subscribe(this::handleEvent)
    }

    private fun handleState(state: FeedbackViewModel.FeedbackState) {
        // INITIAL only toggles enablement, the other states drive the loading indicator, and
        // navigation to the success screen arrives separately as an event.
        when (state.state) {
            FeedbackViewModel.State.INITIAL -> {
                setSubmitEnabled(state.isValidFeedback)
            }
            FeedbackViewModel.State.LOADING -> {
                updateLoadingState(true)
            }
            FeedbackViewModel.State.SUCCESS -> {
                updateLoadingState(false)
                // On success the comment is cleared both in the feedback object and in the field,
                // then the view model is reset so the form starts over.
                feedback.comment = null
                commentEditText.setTextIfChanged("")
                interactor.reset()
            }
            FeedbackViewModel.State.ERROR -> {
                // The retry action reuses submitFeedback with the view the error UI passes in,
                // resending the field's current text.
                showErrorRetry {
                    submitFeedback(it)
                }
                updateLoadingState(false)
            }
        }
    }

    private fun handleEvent(event: FeedbackViewModel.ViewEvent) {
        when (event) {
            // Navigation is handled as an event, separate from the SUCCESS state that clears the
            // form.
            FeedbackViewModel.ViewEvent.SHOW_SUCCESS -> {
                showSuccessMessage()
            }
        }
    }

    /**
     * Drops focus and hides the keyboard, writes OS, app and device details onto the mutable
     * feedback object, then sends it together with the current comment text.
     */
    private fun submitFeedback(v: View) {
        commentEditText.clearFocus()

        KeyboardUtils.hideKeyboard(commentEditText)

        feedback.osVersion = Build.VERSION.RELEASE
        feedback.appVersion = "1.44.4"
        // For example, manufacturer "X" and model "Y" become "X Y".
        feedback.deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}"

        interactor.submitFeedback(feedback, commentEditText.text.toString())

        if (feedback is LabFeedback) {
            AnalyticsTracker.getInstance(v.context).logEvent(
                FeedbackSendProposalEvent()
            )
        } else {
            AnalyticsTracker.getInstance(v.context).logEvent(
                FeedbackSendProposalEvent()
            )
        }
    }

    /**
     * Finishes the whole hosting activity instead of popping the router.
     */
    private fun close() {
        activity?.finish()
    }

    companion object {
        private const val VIEW_MODEL_STATE_KEY = "view_model_state"
        private const val FEEDBACK_KEY = "feedback"

        /**
         * The optional id is passed through to ProposalFeedback and is null when omitted.
         */
        fun create(feedbackId: Int? = null) = ProfileFeedbackController(
            ProposalFeedback(feedbackId)
        )

        /**
         * LabFeedback selects the settlement title and label in this controller.
         */
        fun createSettlement() = ProfileFeedbackController(
            LabFeedback()
        )
    }

    /**
     * Success screen that installs a close-only toolbar menu while attached; the parent's change
     * listener removes that menu again.
     */
    class FeedbackSuccessController : TitledController() {

        override val trackingName: String? = null

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
            return inflater.inflate(R.layout.feedback_success_controller, container, false)
        }

        override fun onAttach(view: View) {
            super.onAttach(view)
            val toolbar = activity!!.findViewById<OttoToolbar>(R.id.toolbar)
            // attachToRoot is false because setMenu places the inflated view into the toolbar
            // itself.
            val toolbarView = LayoutInflater.from(toolbar.context).inflate(
                R.layout.appointment_toolbar_menu,
                toolbar,
                false
            )
            val closeButton: ImageView = toolbarView.findViewById(R.id.toolbarClose)
            closeButton.setOnClickListener { onCloseClicked() }

            toolbar.setMenu(toolbarView)
        }

        /**
         * The cast relies on showSuccessMessage having set this controller's target to the
         * feedback form.
         */
        private fun onCloseClicked() {
            (targetController as ProfileFeedbackController).close()
        }

    }

}
