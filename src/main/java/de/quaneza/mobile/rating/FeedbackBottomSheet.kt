/*
 * Shows a feedback sheet where the user picks one of five emoji ratings, may write up to 500
 * symbols of text, and submits both through the rating view model. Text edits and emoji clicks are
 * forwarded to the view model as they happen. Between onStart and onStop the sheet listens to two
 * streams from the view model: state, which enables the submit button and switches the input hint,
 * and events, which open a success or error alert. onStop disposes both subscriptions and the view
 * model, and closes any open alert.
 */
package de.quaneza.mobile.rating

import android.app.Dialog
import android.content.Context
import android.text.TextWatcher
import android.util.TypedValue.COMPLEX_UNIT_SP
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.events.ContentRatingEvent
import de.quaneza.mobile.analytics.events.FeedbackDialogEvent
import de.quaneza.mobile.deeplinks.util.addTextChangeCallback
import de.quaneza.mobile.deeplinks.util.getThemeColor
import de.quaneza.mobile.di.ServiceLocator3
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.rating.RatingViewModel.FeedbackEvent
import de.quaneza.mobile.rating.RatingViewModel.FeedbackEvent.Failed
import de.quaneza.mobile.rating.RatingViewModel.FeedbackEvent.Sent
import de.quaneza.mobile.rating.RatingViewModel.State as FormState
import de.quaneza.mobile.widget.AlertBottomSheet
import de.quaneza.mobile.widget.EditTextCounter
import de.quaneza.mobile.widget.TrackedBottomSheetDialog
import io.reactivex.disposables.Disposable

/**
 * The same cap goes to the view model and to the on-screen counter, so the counter and the view
 * model's submit check use one limit.
 */
private const val MAX_SYMBOL_COUNT = 500

// Ratings above this value count as positive feedback
private const val POSITIVE_THRESHOLD = 3

/**
 * title and detailDescription are string resource ids, emojiHints must hold at least five string
 * ids, used by index 0 to 4, and a showViewId of 0 means no interaction is recorded on show.
 */
class FeedbackBottomSheet(
    private val activityContext: Context,
    private val category: String,
    title: Int,
    detailDescription: Int,
    emojiHints: List<Int>,
    private val showViewId: Int = 0
) : TrackedBottomSheetDialog(activityContext) {

    /**
     * Each sheet gets its own view model, built with the symbol cap and disposed in onStop.
     */
    private val viewModel = ServiceLocator3.ratingViewModel(MAX_SYMBOL_COUNT)

    private val detailInput: EditText
    private val detailWatcher: TextWatcher

    private val ratingLabel: TextSwitcher
    private val emojiOptions: List<EmojiOption>
    private val submitButton: Button

    /**
     * Holds whichever alert sheet is open, so a new alert can replace the old one and onStop can
     * close it.
     */
    private var currentDialog: Dialog? = null

    private var submitStateSubscription: Disposable? = null
    private var eventSubscription: Disposable? = null

    init {
        // Inflated without a parent, because setContentView at the end of init supplies the
        // container.
        val rootView = LayoutInflater.from(activityContext)
            .inflate(R.layout.feedback_bottomsheet, null, false)

        val titleLabel = rootView.findViewById<TextView>(R.id.feedbackQuestion)
        // The title goes to feedbackTitle, while detailDescription is set on feedbackQuestion
        // further down.
        rootView.findViewById<TextView>(R.id.feedbackTitle).setText(title)
        this.detailInput = rootView.findViewById(R.id.feedbackDetail)

        rootView.findViewById<EditTextCounter>(R.id.feedbackDetailCounter).apply {
            attach(detailInput)
            setMaxSymbolCount(MAX_SYMBOL_COUNT)
        }

        // Every text change is passed straight to the view model, which decides from it whether
        // submitting is allowed.
        this.detailWatcher = detailInput.addTextChangeCallback { input ->
            viewModel.onInputChanged(input)
        }

        // Hints are resolved once. A list with fewer than five entries throws on the indexed reads
        // below.
        val emojiHintsText = emojiHints.map(activityContext::getString)

        val rate1 = rootView.findViewById<ImageView>(R.id.rate1Button).apply {
            contentDescription = emojiHintsText[0]
        }
        val rate2 = rootView.findViewById<ImageView>(R.id.rate2Button).apply {
            contentDescription = emojiHintsText[1]
        }
        val rate3 = rootView.findViewById<ImageView>(R.id.rate3Button).apply {
            contentDescription = emojiHintsText[2]
        }
        val rate4 = rootView.findViewById<ImageView>(R.id.rate4Button).apply {
            contentDescription = emojiHintsText[3]
        }
        val rate5 = rootView.findViewById<ImageView>(R.id.rate5Button).apply {
            contentDescription = emojiHintsText[4]
        }

        this.ratingLabel = rootView.findViewById(R.id.ratingLabel)
        this.submitButton = rootView.findViewById(R.id.submitButton)

        titleLabel.setText(detailDescription)

        // Options must be built after the content descriptions are set, because EmojiOption copies
        // its description when constructed. List position maps each button to ratings 1 to 5.
        this.emojiOptions = listOf(
            EmojiOption(rate1, RATING_ONE),
            EmojiOption(rate2, RATING_TWO),
            EmojiOption(rate3, RATING_THREE),
            EmojiOption(rate4, RATING_FOUR),
            EmojiOption(rate5, RATING_FIVE)
        )

        ratingLabel.setInAnimation(activityContext, R.anim.text_slide_in_bottom)
        ratingLabel.setOutAnimation(activityContext, R.anim.text_slide_out_top)
        // The factory supplies the label views that the switcher alternates between, so each
        // setText animates the old text out and the new text in.
        ratingLabel.setFactory { createLabelView() }

        // A click logs the selected rating and then asks the view model to send the feedback.
        submitButton.setOnClickListener { submitFeedback() }

        setContentView(rootView)
    }

    override fun getTrackingEvent() = FeedbackDialogEvent(category)

    override fun onStart() {
        super.onStart()

        // Both handles are kept so onStop can call dispose() on them. The subscriptions are paired with
        // each start and stop.
        submitStateSubscription = viewModel.state.subscribe(::onSubmitStateChanged)
        eventSubscription = viewModel.events.subscribe(::onEventChanged)
    }

    override fun onStop() {
        super.onStop()

        submitStateSubscription?.dispose()
        eventSubscription?.dispose()
        viewModel.dispose()

        currentDialog?.dismiss()
    }

    override fun show() {
        super.show()

        // Only records when an id was given. create passes one, while the constructor default of 0
        // skips this.
        if (showViewId != 0) ServiceLocator2.provideInteractionsRecorder().recordNext(showViewId)
    }

    private fun selectEmoji(selectedButton: View) {
        // Clicking the emoji that is already selected returns here, so the view model is not sent
        // the same rating twice and the label does not animate again.
        if (selectedButton.isSelected) return

        // Only the clicked view ends up selected. For example, clicking rate4 while rate2 is
        // selected clears rate2, shows rate4's description and sends 4 to the view model.
        emojiOptions.forEach { option ->
            val isSelected = option.emojiView == selectedButton
            option.emojiView.isSelected = isSelected

            if (isSelected) {
                ratingLabel.visibility = View.VISIBLE
                ratingLabel.setText(option.description)

                viewModel.onRatingChanged(option.rating)
            }
        }
    }

    private fun submitFeedback() {
        // The !! throws if no emoji is selected.
        val selectedRating = emojiOptions.firstOrNull { option -> option.emojiView.isSelected }!!

        // The rating event is logged before sending, whatever the outcome of the send.
        tracker.logEvent(ContentRatingEvent(category, selectedRating.rating))

        viewModel.submit(category)
    }

    private fun showErrorDialog() {
        currentDialog?.dismiss()

        // The new alert is stored before it is shown, so onStop or a later alert can dismiss it.
        val bottomSheet = AlertBottomSheet.Builder(activityContext)
            .setIconRes(R.drawable.ic_error_warning)
            .setTitleRes(R.string.App_Error)
            .setMessageRes(R.string.App_Offline)
            .build()
            .also { dialog -> this.currentDialog = dialog }

        bottomSheet.show()
    }

    private fun showSuccessDialog() {
        val bottomSheet = AlertBottomSheet.Builder(activityContext)
            .setIconRes(R.drawable.ic_thumbup)
            .setTitleRes(R.string.Profile_Feedback_Success)
            .build()

        // Closing the success alert also closes this feedback sheet. The error alert has no such
        // listener, so the sheet stays open after a failure.
        bottomSheet.setOnDismissListener { dismiss() }
        currentDialog?.dismiss()
        currentDialog = bottomSheet

        bottomSheet.show()
    }

    private fun onSubmitStateChanged(submitState: FormState) {
        // The button is enabled only while no submission is running and the state permits
        // submitting.
        submitButton.isEnabled = submitState !is FormState.Submitting && submitState.allowSubmit

        // Strictly greater: a rating of 4 or 5 gets the positive hint, and 3 or below gets the
        // negative one.
        if (submitState.rating > POSITIVE_THRESHOLD) {
            detailInput.setHint(R.string.App_Feedback_Hint_Positive)
        } else {
            detailInput.setHint(R.string.App_Feedback_Hint_Negative)
        }
    }

    private fun onEventChanged(event: FeedbackEvent) {
        // Sent opens the success alert and Failed opens the error alert. Both replace any alert
        // already open.
        when (event) {
            is Sent -> showSuccessDialog()
            is Failed -> showErrorDialog()
        }
    }

    private fun createLabelView(): View {
        val themeAttrs = intArrayOf(R.attr.textAppearanceLabel)

        // Looks up the theme's textAppearanceLabel, falling back to resource id 0 when the theme
        // does not define it.
        val themeArray = activityContext.obtainStyledAttributes(themeAttrs)
        val appearance = themeArray.getResourceId(0, 0)

        // Recycled right after reading, since the TypedArray is not used again.
        themeArray.recycle()

        return TextView(activityContext).apply {
            TextViewCompat.setTextAppearance(this, appearance)
            // Set after the text appearance, so the 12sp size overrides whatever size the
            // appearance sets.
            setTextSize(COMPLEX_UNIT_SP, TEXT_SIZE_SP)
            setTextColor(activityContext.getThemeColor(android.R.attr.textColorSecondary))
            gravity = Gravity.CENTER_HORIZONTAL
        }
    }

    /**
     * An inner class, so its click listener can reach selectEmoji on the enclosing sheet.
     */
    private inner class EmojiOption(
        var emojiView: ImageView,
        var rating: Int
    ) {
        var description: String = emojiView.contentDescription.toString()

        init {
            emojiView.setOnClickListener { view -> selectEmoji(view) }
        }
    }

    companion object {

        const val TEXT_SIZE_SP = 12f

        /**
         * These values are sent to the view model and logged with the content rating event.
         */
        const val RATING_ONE = 1
        const val RATING_TWO = 2
        const val RATING_THREE = 3
        const val RATING_FOUR = 4
        const val RATING_FIVE = 5

        /**
         * Builds the sheet for visa upload feedback, with its category, strings and interaction
         * id.
         */
        fun create(context: Context) = FeedbackBottomSheet(
            activityContext = context,
            category = "visa_upload",
            title = R.string.App_Feedback_Visa_Title,
            detailDescription = R.string.App_Feedback_Visa_Message,
            emojiHints = listOf(
                R.string.App_Feedback_Rate_1,
                R.string.App_Feedback_Rate_2,
                R.string.App_Feedback_Rate_3,
                R.string.App_Feedback_Rate_4,
                R.string.App_Feedback_Rate_5
            ),
            showViewId = R.string.inter_feedback_visa
        )
    }
}
