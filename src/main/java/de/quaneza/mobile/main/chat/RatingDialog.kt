/*
 * Shows a bottom sheet that asks the user to rate a conversation with a partner, using five emoji
 * that act like radio buttons. Tapping an emoji selects it alone, shows its score label through an
 * animated TextSwitcher and enables submit. Submit sends the selected score. Skip and cancelling
 * the sheet send a null rating. Every send goes to the chat interactor and logs a rating or skip
 * analytics event.
 */
package de.quaneza.mobile.main.chat

import android.content.Context
import android.content.DialogInterface
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.events.ConversationRatingEvent
import de.quaneza.mobile.analytics.events.ConversationRatingShowEvent
import de.quaneza.mobile.analytics.events.ConversationRatingSkipEvent
import de.quaneza.mobile.deeplinks.util.getThemeColor
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.widget.SelectableEmoji
import de.quaneza.mobile.widget.TrackedBottomSheetDialog

class RatingDialog(
        context: Context,
        private val conversationId: String,
        partnerName: String
) : TrackedBottomSheetDialog(context) {
    /**
     * Filled in the init block in order, one entry per emoji with scores 1 to 5.
     */
    private val options = mutableListOf<RateOption>()
    private val ratingLabel: TextSwitcher
    private val submitButton: Button
    private val skipButton: Button

    init {
        val root = LayoutInflater.from(context)
                .inflate(R.layout.chat_conversation_rate_controller, null, false)
        val message = root.findViewById<TextView>(R.id.message)
        val rate1Button = root.findViewById<SelectableEmoji>(R.id.rate1Button)
        val rate2Button = root.findViewById<SelectableEmoji>(R.id.rate2Button)
        val rate3Button = root.findViewById<SelectableEmoji>(R.id.rate3Button)
        val rate4Button = root.findViewById<SelectableEmoji>(R.id.rate4Button)
        val rate5Button = root.findViewById<SelectableEmoji>(R.id.rate5Button)
        ratingLabel = root.findViewById(R.id.ratingLabel)
        submitButton = root.findViewById(R.id.submitButton)
        skipButton = root.findViewById(R.id.skipButton)

        message.text = context.getString(R.string.Chat_RatingMessage, partnerName)
        options += RateOption(
                rate1Button, RATING_1, context.getString(R.string.Chat_Rate_Score_1))
        options += RateOption(
                rate2Button, RATING_2, context.getString(R.string.Chat_Rate_Score_2))
        options += RateOption(
                rate3Button, RATING_3, context.getString(R.string.Chat_Rate_Score_3))
        options += RateOption(
                rate4Button, RATING_4, context.getString(R.string.Chat_Rate_Score_4))
        options += RateOption(
                rate5Button, RATING_5, context.getString(R.string.Chat_Rate_Score_5))
        ratingLabel.setInAnimation(context, R.anim.text_slide_in_bottom)
        ratingLabel.setOutAnimation(context, R.anim.text_slide_out_top)
        // The TextSwitcher calls this factory for each child view it needs, so both labels it
        // swaps between share one style.
        ratingLabel.setFactory {
            createRatingLabel(context)
        }

        submitButton.setOnClickListener(::onSubmitClick)
        skipButton.setOnClickListener(::onSkipClick)

        setContentView(root)
        // Only cancel, for example by back press or a tap outside, fires this. skip and submit
        // call dismiss(), which does not fire the cancel listener, so each path sends at most one
        // rating.
        setOnCancelListener(::onDismiss)
    }

    private fun onDismiss(di: DialogInterface) {
        sendRating(conversationId, null)
    }

    private fun onSubmitClick(v: View) {
        submit()
    }

    private fun onSkipClick(v: View) {
        skip()
    }

    private fun selectOption(v: View) {
        // Don't update if already selected
        if (v.isSelected) return

        // Emoji's are implemented as radio buttons
        options.forEach {
            // Every other emoji is cleared, so at most one is selected after each tap.
            val selected = it.emoji == v
            it.emoji.isSelected = selected

            // Show the label of the selected option
            if (selected) {
                ratingLabel.visibility = View.VISIBLE
                ratingLabel.setText(it.ratingScoreString)
            }
        }
        // Submit is enabled after any selection and is never disabled again here.
        submitButton.isEnabled = true
    }

    private fun skip() {
        sendRating(conversationId, null)
        dismiss()
    }

    private fun submit() {
        // selectOption allows at most one selection, so this finds that option. With none
        // selected, nothing is sent and the dialog just closes.
        val selectedRating = options.lastOrNull { it.emoji.isSelected }
        if (selectedRating != null) {
            sendRating(conversationId, selectedRating.score)
        }
        dismiss()
    }

    /**
     * A null rating is passed to the interactor as it is and logged as a skip; a score is logged
     * with its value.
     */
    private fun sendRating(conversationId: String, rating: Int?) {
        ServiceLocator2.provideChatInteractor().rateConversation(conversationId, rating)
        if (rating != null) {
            tracker.logEvent(ConversationRatingEvent(rating))
        } else {
            tracker.logEvent(ConversationRatingSkipEvent())
        }
    }

    private fun createRatingLabel(context: Context) = TextView(context).apply {
        // Resolves the theme's headline text appearance to a style resource; 0 is the fallback
        // when the attribute is missing. The TypedArray must be recycled after reading.
        val a = context.obtainStyledAttributes(intArrayOf(R.attr.textAppearanceHeadline))
        val resourceId = a.getResourceId(0, 0)
        a.recycle()
        TextViewCompat.setTextAppearance(this, resourceId)

        // Size, color, caps and centering are set after the appearance so they override whatever
        // the headline style sets.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE)
        setTextColor(context.getThemeColor(android.R.attr.textColorSecondary))
        isAllCaps = true
        gravity = Gravity.CENTER_HORIZONTAL
    }

    override fun getTrackingEvent(): ConversationRatingShowEvent =
        ConversationRatingShowEvent()

    /**
     * An inner class, so the emoji click can call the dialog's selectOption. Its init block wires
     * that listener as each option is created.
     */
    private inner class RateOption(
            var emoji: SelectableEmoji,
            var score: Int,
            var ratingScoreString: String
    ) {
        init {
            emoji.setOnClickListener(::onEmojiClick)
        }

        private fun onEmojiClick(v: View) {
            selectOption(v)
        }
    }

    private companion object {
        const val TEXT_SIZE = 16f
        const val RATING_1 = 1
        const val RATING_2 = 2
        const val RATING_3 = 3
        const val RATING_4 = 4
        const val RATING_5 = 5
    }
}
