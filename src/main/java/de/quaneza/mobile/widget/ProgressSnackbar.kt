/*
 * Wraps an indefinite Snackbar and places a progress bar beside its message text. That bar is
 * either a horizontal bar ranging from 0 to 100 or a spinner. Both bars are built lazily, at most
 * one of them sits in the snackbar layout at a time, and activeBar records which one. The setters
 * return this so calls can be chained before show or showIfNotShown.
 */
package de.quaneza.mobile.widget

import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import com.google.android.material.snackbar.Snackbar
import de.quaneza.mobile.R

class ProgressSnackbar(view: View, @StringRes resId: Int) {
    private val snackbar: Snackbar = Snackbar.make(view, resId, Snackbar.LENGTH_INDEFINITE)
    /**
     * Used as the horizontal bar's end margin and, halved, as the spinner's top and bottom
     * padding.
     */
    private val rightSpacing = view.context.resources.getDimensionPixelOffset(R.dimen.controller_spacing_right)

    /**
     * The lazy has no synchronization, so the bars are meant to be touched from one thread.
     */
    private val determinateBar: ProgressBar by lazy(LazyThreadSafetyMode.NONE) {
        ProgressBar(view.context, null, android.R.attr.progressBarStyleHorizontal).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                marginEnd = rightSpacing
            }
            isIndeterminate = false
            progress = 0
            max = 100
        }
    }

    private val indeterminateBar: ProgressBar by lazy(LazyThreadSafetyMode.NONE) {
        ProgressBar(view.context).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setPadding(0, rightSpacing / 2, rightSpacing, rightSpacing / 2)
        }
    }

    /**
     * Reading determinateBar here creates it during construction, so the horizontal bar is the one
     * init adds.
     */
    private var activeBar: ProgressBar = determinateBar

    private fun findSnackbarParent(): ViewGroup? {
        val snacktext = snackbar.view.findViewById<View>(R.id.snackbar_text)
        // The parent of the message text is the layout that holds the bar next to the message.
        return snacktext?.parent as ViewGroup
    }

    private fun isShownOrQueued(): Boolean {
        return snackbar.isShownOrQueued()
    }

    fun showIndeterminate(): ProgressSnackbar {
        // The switch only happens when needed, because adding a view that already has a parent
        // throws IllegalStateException.
        if (activeBar != indeterminateBar) {
            findSnackbarParent()?.apply {
                removeView(determinateBar)
                addView(indeterminateBar)
            }
            activeBar = indeterminateBar
        }

        return this
    }

    fun showDeterminate(): ProgressSnackbar {
        if (activeBar != determinateBar) {
            findSnackbarParent()?.apply {
                removeView(indeterminateBar)
                addView(determinateBar)
            }
            activeBar = determinateBar
        }

        return this
    }

    fun dismiss() {
        snackbar.dismiss()
    }

    /**
     * Always writes to the horizontal bar, even while the spinner is shown, so the value is
     * already in place when showDeterminate swaps it back.
     */
    fun setProgress(progress: Int): ProgressSnackbar {
        // The progress change is animated on API level 24 and newer
        if (Build.VERSION.SDK_INT >= 24) {
            determinateBar
                .setProgress(progress, true)
        } else determinateBar.progress = progress

        return this
    }

    fun setMessage(@StringRes message: Int, arg0: String? = null): ProgressSnackbar {
        val snacktext: TextView
                = snackbar.view.findViewById(R.id.snackbar_text)
        // arg0 is passed as a format argument. If the string has no placeholder, String.format
        // ignores the extra argument.
        val finalMessage = snacktext.context.getString(message, arg0)
        snacktext.text = finalMessage

        return this
    }

    fun show() {
        snackbar.show()
    }

    fun showIfNotShown() {
        // Skips show when the snackbar is already visible or waiting in the snackbar queue.
        if (!isShownOrQueued()) show()
    }

    init {
        snackbar.behavior = NonSwipeableSnackbarBehavior()

        val container = findSnackbarParent()
        // The bar is added after the message text inside the same layout.
        container?.addView(activeBar)
    }
}
