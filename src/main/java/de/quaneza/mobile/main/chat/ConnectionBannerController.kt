/*
 * Drives a chat banner from a stream of connected flags: true shows a success-colored Connected
 * message and then collapses the banner, false shows an inactive-colored Connecting message. An
 * ERROR state can only come from an outside showState call. Once shown, it stays on screen while
 * the stream reports connecting, and its retry tap subscribes to the same stream again. The caller
 * owns the Disposable that observeConnection returns, while retry subscriptions are kept in
 * retryDisposable.
 */
package de.quaneza.mobile.main.chat

import android.content.Context
import android.view.View
import androidx.annotation.StringRes
import de.quaneza.mobile.R
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.deeplinks.util.getThemeColor
import de.quaneza.mobile.main.chat.ConnectionState.CONNECTED
import de.quaneza.mobile.main.chat.ConnectionState.CONNECTING
import de.quaneza.mobile.main.chat.ConnectionState.ERROR
import de.quaneza.mobile.widget.MessageView
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

class ConnectionBannerController(
    context: Context,
    private val bannerView: MessageView,
    private val connectionStateStream: Observable<Boolean>
) {
    private val successColor = context.getThemeColor(R.attr.colorSuccess)
    private val inactiveColor = context.getThemeColor(R.attr.colorInactive)
    private val errorColor = context.getThemeColor(R.attr.colorError)
    /**
     * Last state shown; it is null until the first showState call, so that first call always
     * updates the banner.
     */
    private var state: ConnectionState? = null
    private var retryDisposable: Disposable? = null

    private fun onConnectionChanged(connected: Boolean) {
        if (connected) {
            showState(CONNECTED)
        } else {
            showState(CONNECTING)
        }
    }

    /**
     * Stream errors are only logged; the banner keeps whatever state it last showed.
     */
    private fun onConnectionError(e: Throwable) {
        DebugLog.logException(e)
    }

    private fun onRetryClick(v: View) {
        // The previous retry subscription is disposed first, so repeated taps keep at most one
        // subscription from this path.
        retryDisposable?.dispose()
        retryDisposable = observeConnection()
    }

    fun observeConnection(): Disposable {
        return connectionStateStream.subscribe(::onConnectionChanged, ::onConnectionError)
    }

    fun hideBanner() {
        bannerView.collapse()
    }

    /**
     * Example: after ERROR, a false emission calls showState(CONNECTING), which returns early and
     * leaves the error with its retry action on screen. A true emission still replaces it with
     * CONNECTED.
     */
    fun showState(state: ConnectionState) {
        // Keep the error shown while connecting again
        if (this.state == ERROR && state == CONNECTING) return
        this.state = state

        // Show connection state
        bannerView.setLayoutRes(R.layout.message_view_default)
        when (state) {
            CONNECTED -> {
                bannerView.setBackgroundColor(successColor)
                bannerView.showMessageRes(R.string.Chat_Connected)
                bannerView.collapse()
            }
            CONNECTING -> {
                bannerView.setBackgroundColor(inactiveColor)
                bannerView.showMessageRes(R.string.Chat_Connecting)
            }
            ERROR -> {
                bannerView.setBackgroundColor(errorColor)
                bannerView.showMessageResWithListener(R.string.App_Error, ::onRetryClick)
            }
        }
    }

    /**
     * Unlike showState, this and showMessage leave the stored state untouched, so the ERROR guard
     * does not apply to them.
     */
    fun showErrorAction(@StringRes messageRes: Int, listener: View.OnClickListener?) {
        bannerView.setBackgroundColor(errorColor)
        bannerView.showMessageResWithListener(messageRes, listener)
    }

    fun showMessage(@StringRes messageRes: Int) {
        bannerView.setBackgroundColor(successColor)
        bannerView.showMessageRes(messageRes)
    }
}
