package de.quaneza.scanlib.imaging

import android.os.Bundle
import android.view.View
import androidx.annotation.h0
import app.config.h_2
import java.io.Serializable
import k.c.u0.b_2

abstract class BaseFragment(args: Bundle?, @h0 layoutRes: Int) : BaseLayoutController(args, layoutRes) {
    /**
     * Lazy, so a subclass override of createHelpers runs on first use rather than during
     * construction.
     */
    private val helpers: List<h_2> by lazy { createHelpers() }
    protected var disposables = b_2()
    open fun createHelpers(): List<h_2> = emptyList()

    override fun A1(view: View, savedViewState: Bundle) {
        super.A1(view, savedViewState)

        helpers.forEach { helper ->
            savedViewState.getSerializable(helper.javaClass.simpleName)?.let { helper.c(it) }
        }
    }

    override fun C1(view: View, outState: Bundle) {
        super.C1(view, outState)

        helpers.forEach { helper ->
            val payload = helper.b()
            // Payloads that are not Serializable, including null, are not saved.
            if (payload is Serializable) {
                outState.putSerializable(helper.javaClass.simpleName, payload)
            }
        }
    }

    override fun u1(view: View) {
        helpers.forEach(h_2::a)
        disposables.e()
        super.u1(view)
    }
}
