/*
 * Binds one FAQ action to a button: the button shows the action's title, and a click opens the
 * action's type through Navigator.openUrl and then logs a FaqActionClickEvent carrying its
 * trackingId.
 */
package de.quaneza.mobile.main.profile.faq

import android.view.View
import android.widget.Button
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.FaqActionClickEvent
import de.quaneza.mobile.data.profile.faq.FaqGateway
import de.quaneza.mobile.support.Navigator

internal class FaqActionViewHolder(view: View) : FaqViewHolder(view) {
    val actionButton: Button = view.findViewById(R.id.faqAction)

    fun bind(actions: FaqGateway.FaqAction) {
        actionButton.text = actions.title
        actionButton.setOnClickListener { onActionClick(actions, it) }
    }

    /**
     * Uses the clicked view's context for both the navigation and the analytics tracker.
     */
    private fun onActionClick(actions: FaqGateway.FaqAction, it: View) {
        Navigator.openUrl(it.context, actions.type)
        AnalyticsTracker.getInstance(it.context).logEvent(FaqActionClickEvent(actions.trackingId))
    }
}
