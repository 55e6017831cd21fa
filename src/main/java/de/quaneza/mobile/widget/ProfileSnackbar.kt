/*
 * Shows a custom bottom bar announcing an automatic profile switch. create inflates the layout,
 * fills in the avatar and a hint built from the profile's first name, and wraps the result in a
 * ProfileSnackbar whose content grows and shrinks vertically through ContentAnimator.
 * setBottomMargin applies a margin and also calls show, so it acts as the display step after
 * create.
 */
package de.quaneza.mobile.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.ContentViewCallback
import de.quaneza.mobile.R
import de.quaneza.mobile.data.profile.Profile

class ProfileSnackbar(parent: ViewGroup, view: View) : BaseTransientBottomBar<ProfileSnackbar>(
        parent, view, ContentAnimator(view)
) {

    companion object {
        fun create(parent: ViewGroup, profile: Profile, avatarSize: Int): ProfileSnackbar {
            val context = parent.context
            val content =
                LayoutInflater.from(context).inflate(R.layout.snackbar_profile_change, null, false)
            content.findViewById<ProfileAvatarView>(R.id.snackProfileAvatar)
                .setProfile(profile, avatarSize)
            content.findViewById<TextView>(R.id.snackHint).text =
                context.getString(R.string.Profile_AutoSwitchMessage, profile.firstName)

            return ProfileSnackbar(parent, content).apply { getView().setPadding(0, 0, 0, 0) }
        }
    }

    fun setBottomMargin(margin: Float) {
        // The bar's params are cast to MarginLayoutParams, and assigning them back requests a
        // layout with the new margin; a fractional margin such as 12.7 is truncated to 12.
        with(getView().layoutParams as ViewGroup.MarginLayoutParams) {
            bottomMargin = margin.toInt()
            getView().layoutParams = this
        }
        show()
    }

    private class ContentAnimator(val content: View) : ContentViewCallback {

        override fun animateContentIn(delay: Int, duration: Int) {
            // Content starts squashed to zero height and grows to full scale once the bar's delay
            // has passed, and animateContentOut does the reverse.
            content.scaleY = 0f
            ViewCompat.animate(content).scaleY(1f).setDuration(duration.toLong()).setStartDelay(delay.toLong())
        }

        override fun animateContentOut(delay: Int, duration: Int) {
            content.scaleY = 1f
            ViewCompat.animate(content).scaleY(0f).setDuration(duration.toLong()).setStartDelay(delay.toLong())
        }
    }
}
