/*
 * Builds the referral screen inside ProfileDetailController. createContentView looks up the views
 * and keeps the submit button disabled. onViewCreated subscribes to the view model's info and
 * state streams and then asks for both. onReferralState stores the link and enables sharing once
 * it arrives. Both subscriptions go into destroyViewDisposables.
 */
package de.quaneza.mobile.main.profile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.ReferralLinkEvent
import de.quaneza.mobile.data.profile.ReferralViewModel
import de.quaneza.mobile.data.referral.ReferralInfo
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.deeplinks.util.setVisible
import de.quaneza.mobile.deeplinks.util.viewModelFor
import de.quaneza.mobile.di.ServiceLocator3

/**
 * Refer-a-friend screen: the rewards from the referral settings and the customer's own referral
 * link from the server, which the submit button shares.
 */
class ReferralController(args: Bundle? = null) : ProfileDetailController(args) {
    private val viewModel: ReferralViewModel by viewModelFor {
        ServiceLocator3.profileViewModelFactory()
    }

    private lateinit var messageView: TextView
    private lateinit var campaignView: View
    private lateinit var linkView: TextView
    /**
     * Holds the link from the last SUCCESS state; a later LOADING or ERROR leaves both this value
     * and the enabled button as they are.
     */
    private var referralUrl = ""

    override val trackingName: String = "referral"

    override fun getSubmitTitleResId() = R.string.Profile_Referral

    /**
     * The link is requested through the view model, which reads the profile itself.
     */
    override fun shouldLoadOnCreate() = false

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.profile_referral_controller, container, false)
        messageView = view.findViewById(R.id.referralMessage)
        campaignView = view.findViewById(R.id.referralCampaign)
        linkView = view.findViewById(R.id.referralLink)

        // The click passes the tapped view, whose context shareLink uses for the chooser title and
        // the analytics tracker.
        setSubmitClickListener { shareLink(it) }
        setSubmitText(container.context.getString(R.string.Profile_Referral_Share))
        // Nothing to share until the link has arrived.
        setSubmitEnabled(false)
        return view
    }

    override fun onViewCreated(view: View, context: Context) {
        super.onViewCreated(view, context)

        // Subscribing before the requests below lets their results reach the views.
        viewModel.getReferralInfo().subscribe { showReferralInfo(context, it) }.addTo(destroyViewDisposables)
        viewModel.getState().subscribe(::onReferralState).addTo(destroyViewDisposables)
        viewModel.refreshReferralInfo()
        // false allows a cached link, unlike the retry below.
        viewModel.requestReferral(false)
    }

    private fun showReferralInfo(context: Context, info: ReferralInfo) {
        // Both amounts are turned into text and fill the message's placeholders in order, so
        // fullCoverage 50 and topUp 20 become "50" and "20".
        messageView.text = context.getString(R.string.Profile_Referral_Message, info.fullCoverage.toString(), info.topUp.toString())
        campaignView.setVisible(info.isCampaignOngoing)
    }

    private fun onReferralState(state: ReferralViewModel.ReferralState) {
        when (state.state) {
            // LOADING only shows the progress state; the submit button keeps whatever enabled
            // state it had.
            ReferralViewModel.LoadStatus.LOADING -> setLoading(true)
            ReferralViewModel.LoadStatus.SUCCESS -> {
                setLoading(false)
                referralUrl = state.url
                linkView.text = state.url
                setSubmitEnabled(true)
            }
            ReferralViewModel.LoadStatus.ERROR -> {
                setLoading(false)
                // Retry asks the server again instead of a cached link.
                showErrorRetry { viewModel.requestReferral(true) }
            }
        }
    }

    private fun shareLink(view: View) {
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, referralUrl)
        // The chooser title reuses the share button's text.
        startActivity(Intent.createChooser(intent, view.context.getString(R.string.Profile_Referral_Share)))
        // Logged once the chooser is started, not after the user finishes sharing.
        AnalyticsTracker.getInstance(view.context).logEvent(ReferralLinkEvent())
    }
}
