/*
 * Shows a star rating bar with a text switcher that acts as the action button, and a close icon.
 * The button label follows the rating: cancel at 0, threshold text up to 3, success text above 3.
 * Tapping the button reports the whole-number rating to the listener and dismisses the sheet. The
 * close icon dismisses it without reporting anything.
 */
package de.quaneza.mobile.rating

import android.content.Context
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextSwitcher
import de.quaneza.mobile.R
import de.quaneza.mobile.widget.RatingBarSvg
import de.quaneza.mobile.widget.TrackedBottomSheetDialog
import kotlin.math.ceil

class RatingDialog(
    context: Context,
    private val listener: RatingListener
) : TrackedBottomSheetDialog(context) {

    private val containerView: View
    private val ratingBar: RatingBarSvg

    init {
        containerView = LayoutInflater.from(context)
            .inflate(R.layout.profile_rate_controller, null, false)
        setContentView(containerView)

        ratingBar = containerView.findViewById(R.id.rateRating)

        val ratingButton = containerView.findViewById<TextSwitcher>(R.id.ratingButton)
        val rateClose = containerView.findViewById<ImageView>(R.id.rateClose)

        val resources = this.context.resources

        ratingButton.setCurrentText(resources.getText(R.string.App_Cancel))

        ratingBar.setOnRatingBarChangeListener { bar, value, fromUser ->
            onRatingChanged(ratingButton, resources, bar, value, fromUser)
        }

        ratingButton.setInAnimation(context, R.anim.text_slide_in_bottom)
        ratingButton.setOutAnimation(context, R.anim.text_slide_out_top)

        // Both child views get the click listener, because the switcher alternates which one is
        // showing.
        ratingButton.currentView.setOnClickListener { submitRating() }
        ratingButton.nextView.setOnClickListener { submitRating() }
        // The tag records the label currently shown, so onRatingChanged switches text, and
        // animates, only when the label actually changes.
        ratingButton.tag = resources.getText(R.string.App_Cancel)

        rateClose.setOnClickListener { dismiss() }
    }

    private fun submitRating() {
        // toInt drops any fraction. Ratings set by the user were already rounded up in
        // onRatingChanged.
        val rating = ratingBar.rating.toInt()

        listener.onRatingSelected(rating)
        dismiss()
    }

    companion object {

        const val RATING_THRESHOLD = 3

        private fun onRatingChanged(
            ratingButton: TextSwitcher,
            resources: Resources,
            bar: RatingBar,
            value: Float,
            fromUser: Boolean
        ) {
            // A rating set by the user is rounded up to a whole star, for example 2.5 becomes 3.
            if (fromUser) bar.rating = ceil(value.toDouble()).toFloat()

            val previousTag = ratingButton.tag as String
            // The label is chosen from the unrounded value: 3.5 gives the success text, 0 gives
            // cancel, and 0.5 up to 3 gives the threshold text.
            val tag = when {
                value > RATING_THRESHOLD -> resources.getText(R.string.Rating_Success)
                value == 0f -> resources.getText(R.string.App_Cancel)
                else -> resources.getText(R.string.Rating_Threshold)
            }

            if (tag != previousTag) {
                ratingButton.setText(tag)
                ratingButton.tag = tag
            }
        }
    }
}
