/*
 * Ties a list of Presenter helpers to the view lifecycle: each helper's payload is saved into and
 * restored from the view state under its simple class name, and on view destruction the helpers
 * are disposed and disposables cleared. createHelpers runs once, on first use of the list.
 */
package de.quaneza.scanlib.imaging

import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import app.config.Presenter
import java.io.Serializable
import io.reactivex.disposables.CompositeDisposable

abstract class BaseFragment(args: Bundle?, @LayoutRes layoutRes: Int) : BaseLayoutController(args, layoutRes) {
    private val helpers: List<Presenter> by lazy { createHelpers() }
    protected var disposables = CompositeDisposable()
    open fun createHelpers(): List<Presenter> = emptyList()

    override fun onRestoreViewState(view: View, savedViewState: Bundle) {
        super.onRestoreViewState(view, savedViewState)

        helpers.forEach { helper ->
            savedViewState.getSerializable(helper.javaClass.simpleName)?.let { helper.setPayload(it) }
        }
    }

    override fun onSaveViewState(view: View, outState: Bundle) {
        super.onSaveViewState(view, outState)

        helpers.forEach { helper ->
            val payload = helper.getPayload()
            // Payloads that are not Serializable are skipped, so those helpers get nothing back on
            // restore.
            if (payload is Serializable) {
                outState.putSerializable(helper.javaClass.simpleName, payload)
            }
        }
    }

    override fun onDestroyView(view: View) {
        helpers.forEach(Presenter::dispose)

        disposables.clear()
        super.onDestroyView(view)
    }
}
