/*
 * Shows or hides a login banner inside a MessageView, driven by the freemium banner view model's
 * state stream. The constructor sets the banner layout and background and wires the login and
 * close buttons. bind() must then be called to start following the state. Its subscription goes
 * into the caller-owned CompositeDisposable, so it ends when the caller clears that container. The
 * view model is fetched lazily from ServiceLocator3, on the first click or the first bind(),
 * whichever comes first.
 */
package de.quaneza.mobile.main

import android.view.View
import android.widget.Button
import android.widget.ImageView

import androidx.core.content.ContextCompat

import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.FreemiumBannerLoginEvent
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.di.ServiceLocator3
import de.quaneza.mobile.deeplinks.util.hide
import de.quaneza.mobile.deeplinks.util.show
import de.quaneza.mobile.freemium.FreemiumBannerViewModel
import de.quaneza.mobile.widget.MessageView

import io.reactivex.disposables.CompositeDisposable

class LoginBannerController(private val messageView: MessageView, private val lifecycleSubs: CompositeDisposable) {

    private val viewModel by lazy { ServiceLocator3.freemiumBannerViewModel() }

    init {
        messageView.setLayoutRes(R.layout.message_view_login_banner)
        messageView.setBackgroundColor(ContextCompat.getColor(messageView.context, R.color.color_primary_10))

        // The buttons are looked up only after setLayoutRes, so these lookups depend on that call
        // having run first.
        val loginBtn = messageView.findViewById<Button>(R.id.bannerLogin)
        val closeBtn = messageView.findViewById<ImageView>(R.id.bannerClose)
        loginBtn.setOnClickListener { onLoginClicked(it) }
        closeBtn.setOnClickListener { onCloseClicked(it) }
    }

    /**
     * Logs the banner login event with a tracker taken from the clicked view's context before
     * calling into the view model.
     */
    private fun onLoginClicked(view: View) {
        AnalyticsTracker.get(view.context).logEvent(FreemiumBannerLoginEvent())
        viewModel.logout()
    }

    private fun onCloseClicked(view: View) {
        viewModel.dismissBanner()
    }

    /**
     * Any state other than Show hides the banner, including states added to the view model later.
     */
    private fun onLoginStateChanged(state: FreemiumBannerViewModel.State) {
        when (state) {
            is FreemiumBannerViewModel.State.Show -> messageView.show()
            else -> messageView.hide()
        }
    }

    /**
     * Each call adds another subscription, so calling bind twice before lifecycleSubs is cleared
     * leaves two listeners toggling the same view.
     */
    fun bind() {
        viewModel.bannerState
            .subscribe { onLoginStateChanged(it) }
            .addTo(lifecycleSubs)
        viewModel.transitions.ignoreElements()
    }

    fun dispose() {
        viewModel.checkBannerState()
    }
}
