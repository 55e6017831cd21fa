/*
 * Base fragment for appointment booking screens that reaches its AppointmentNavigator through
 * lazyValue. On attach it sets the subclass's title and subscribes to the navigator's loading
 * stream, mirroring each value onto the subclass's action button. On detach it disposes that
 * subscription. Overrides of bindView and onDetachView must call super. Helpers do nothing without
 * a navigator, except appointment, which throws.
 */
package de.quaneza.mobile.appointment

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.annotation.CallSuper
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import de.quaneza.mobile.R
import de.quaneza.mobile.data.appointment.BookingStateRegistry
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.widget.LazyValueFragment
import de.quaneza.mobile.widget.StatefulActionButton
import io.reactivex.disposables.Disposable

abstract class AppointmentBaseScreen(
    args: Bundle? = null,
    private val screenId: String,
    @LayoutRes private val layoutRes: Int) : LazyValueFragment<AppointmentNavigator>(args, layoutRes) {

    /**
     * Holds only the latest subscription, so each bindView needs a matching onDetachView before
     * the next one.
     */
    private var subscription: Disposable? = null


    protected open fun getTitle(context: Context): String? {
        return null
    }

    override val trackingName: String
        get() = screenId


    override fun onAttach(view: View) {
        super.onAttach(view)
        bindView(view)
    }

    @CallSuper
    open fun bindView(view: View) {
        // Without a navigator, neither title nor subscription is set, and detach then disposes
        // nothing.
        val activity = lazyValue ?: return

        val context = view.context

        setTitle(getTitle(context))
        subscription = activity.observeLoading().subscribe { isLoading -> setButtonLoading(isLoading) }
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
        onDetachView(view)
    }

    @CallSuper
    open fun onDetachView(view: View) {
        subscription?.dispose()
    }

    abstract fun getActionButton(): StatefulActionButton?

    protected val appointment: BookingStateRegistry
        get() = lazyValue!!.getBookingRegistry()

    /**
     * Logs the given error, if any, and shows a general error message.
     *
     * The error message can be overwritten by passing an error string ID.
     */
    protected fun showGeneralErrorMessage(listener: View.OnClickListener?, error: Throwable? = null, @StringRes messageId: Int = R.string.App_Error) {
        if (error != null) {
            DebugLog.logException(error)
        }
        // messageId, defaulting to R.string.App_Error, goes to the navigator together with the
        // listener.
        lazyValue?.addToolbarAction(messageId, listener)
    }

    protected fun reload() {
        lazyValue?.showLoading()
    }

    protected fun setTitle(title: String?) {
        val lazyValue = lazyValue ?: return
        lazyValue.showTitle(title)
    }

    private fun setButtonLoading(loading: Boolean) {
        getActionButton()?.setLoading(loading)
    }
}
