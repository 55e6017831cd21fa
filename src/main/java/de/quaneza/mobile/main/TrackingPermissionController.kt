/*
 * Shows a tracking consent screen whose message embeds a clickable privacy-policy link above two
 * buttons. Both buttons take the same path: they record that the prompt was shown, enable or
 * disable analytics tracking to match the choice, and reset the main activity to its root.
 * isCompleted reads the same stored flag, so it reports true after either button has been pressed.
 */
package de.quaneza.mobile.main

import android.content.Context
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.support.ConsentStore
import de.quaneza.mobile.support.Navigator
import de.quaneza.mobile.deeplinks.util.applyClickSpan
import de.quaneza.mobile.widget.OttoBaseController

class TrackingPermissionController : OttoBaseController() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.tracking_permission_controller, container, false)
    }

    /**
     * Returning true consumes the back press, so back does not leave the screen.
     */
    override fun handleBack(): Boolean {
        return true
    }

    private var title: String? = null

    override val trackingName: String? get() = title

    override fun onViewCreated(view: View, context: Context) {
        val messageView: TextView = view.findViewById(R.id.message)
        val approveButton: View = view.findViewById(R.id.approveButton)
        val rejectButton: View = view.findViewById(R.id.rejectButton)

        val privacyPolicyUrl = context.getText(R.string.App_PrivacyURL).toString()

        val link = context.getString(R.string.Tracking_Link)
        val messageText = context.getString(R.string.Tracking_Message, link)

        // The link text is inserted into the formatted message and then marked as a click span
        // that opens the privacy URL. The LinkMovementMethod set below is needed for the span to
        // receive taps.
        messageView.text = SpannableString(messageText).applyClickSpan(link, {
            Navigator.openUrl(context, privacyPolicyUrl)
        }, true)
        messageView.movementMethod = LinkMovementMethod.getInstance()
        approveButton.setOnClickListener { onApproveClick(it) }
        rejectButton.setOnClickListener { onRejectClick(it) }
    }

    private fun applyTrackingChoice(accepted: Boolean) {
        // The shown flag is stored before resetToRoot is called, so isCompleted already returns
        // true at that point.
        val consentStore = ConsentStore.getInstance(this)
        consentStore.setTrackingConsentShown(true)

        val tracker = AnalyticsTracker.getInstance(activity)
        tracker.setTrackingEnabled(accepted)

        (activity as MainActivity).resetToRoot()
    }

    private fun onApproveClick(view: View) {
        applyTrackingChoice(true)
    }

    private fun onRejectClick(view: View) {
        applyTrackingChoice(false)
    }

    companion object {
        fun isCompleted(context: Context): Boolean {
            return ConsentStore.getInstance(context).isTrackingConsentShown()
        }
    }
}
