/*
 * Extension helpers for an Activity's snackbars and system bars. Snackbars attach to the view from
 * findRootView: the layout's rootCoordinator when present, otherwise the window's content frame.
 * showSnackbar and showSnackbarWithDismiss both go through createSnackbar, which adds the action,
 * the swipe callback and the styling before showing. The bar helpers set the window's bar colors
 * and switch single light-bar bits in the decor view's systemUiVisibility, leaving the other bits
 * as they were.
 */
package de.quaneza.mobile.deeplinks.util

import android.app.Activity
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import de.quaneza.mobile.R
import de.quaneza.mobile.widget.ProgressSnackbar

/**
 * Number of message lines allowed before the snackbar text is cut off; createSnackbar applies it.
 */
private const val MAX_TEXT_LINES = 4

@Suppress("unused")
fun Activity.progressSnackbar(@StringRes messageRes: Int): ProgressSnackbar {
    return ProgressSnackbar(findRootView(this), messageRes)
}

/**
 * Prefers the view with id rootCoordinator and falls back to the framework's content container
 * when the layout has none.
 */
private fun findRootView(activity: Activity): View {
    return activity.findViewById<View>(R.id.rootCoordinator)
        ?: activity.findViewById(android.R.id.content)
}

/**
 * Returns the same snackbar so calls can be chained after make.
 */
fun Snackbar.setBackgroundRes(@DrawableRes resId: Int): Snackbar {
    view.setBackgroundResource(resId)
    return this
}

/**
 * The label is set first because setAction decides whether the action button is shown. The icon is
 * then drawn to the left of that label.
 */
fun Snackbar.setActionWithIcon(@DrawableRes iconRes: Int, @StringRes textRes: Int, listener: View.OnClickListener?): Snackbar {
    setAction(textRes, listener)

    val actionButton: TextView = view.findViewById(R.id.snackbar_action)
    actionButton.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0)
    return this
}

/**
 * Takes effect only from API 26 (O), so older devices keep their bar color. The resource is
 * resolved to a color int with this activity's context.
 */
fun Activity.setNavigationBarColor(@ColorRes colorRes: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        window?.apply {
            navigationBarColor = ContextCompat.getColor(this@setNavigationBarColor, colorRes)
        }
    }
}

fun Activity.setLightNavigationBar() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        window?.apply {
            // The OR adds the light-navigation bit and keeps every other bit already set.
            decorView.systemUiVisibility = decorView.systemUiVisibility or
                    View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
    }
}

fun Activity.clearLightNavigationBar() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        window?.apply {
            // ANDing with the inverted flag clears only that bit, and only on API 26 and above.
            decorView.systemUiVisibility = decorView.systemUiVisibility and
                    View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
        }
    }
}

/**
 * This runs on every API level, unlike the navigation bar helpers above.
 */
fun Activity.setStatusBarColor(@ColorRes colorRes: Int) {
    window?.apply {
        statusBarColor = ContextCompat.getColor(this@setStatusBarColor, colorRes)
    }
}

fun Activity.setLightStatusBar() {
    window.decorView.apply {
        // The light status bar bit is changed only from API 23 (M).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            systemUiVisibility = systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }
}

fun Activity.clearLightStatusBar() {
    window.decorView.apply {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            systemUiVisibility = systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }
}

/**
 * Creates an indefinite snackbar with no dismiss callback. An action is added only when listener
 * is given; with the default actionRes of 0 that action gets the blank label.
 */
fun Activity.showSnackbar(
        @StringRes messageRes: Int,
        @StringRes actionRes: Int = 0,
        listener: View.OnClickListener? = null
): Snackbar = createSnackbar(this, messageRes, Snackbar.LENGTH_INDEFINITE, actionRes, null, listener, null)

/**
 * onDismiss runs only when the user swipes the snackbar away. A non-null iconRes replaces the
 * action text with the icon, set as the button's background.
 */
fun Activity.showSnackbarWithDismiss(
        @StringRes messageRes: Int,
        @StringRes actionRes: Int? = 0,
        @DrawableRes iconRes: Int?,
        listener: View.OnClickListener? = null,
        onDismiss: () -> Unit
): Snackbar = createSnackbar(this, messageRes, Snackbar.LENGTH_INDEFINITE, actionRes, iconRes, listener, onDismiss)

private fun createSnackbar(
        activity: Activity,
        @StringRes messageRes: Int,
        duration: Int,
        @StringRes actionRes: Int?,
        @DrawableRes iconRes: Int?,
        listener: View.OnClickListener?,
        onDismiss: (() -> Unit)?
): Snackbar {
    val view = findRootView(activity)

    // Snackbar.make searches upward from this view for a suitable parent, so the root view does
    // not have to be that parent itself.
    val snackbar = Snackbar.make(view, messageRes, duration)

    if (listener != null) {
        // Both 0 and null mean there is no label. For example, a listener with actionRes 0 gives
        // the blank action.
        val actionText = if (actionRes != 0 && actionRes != null) {
            activity.getString(actionRes)
        } else {
            // A blank label keeps the action button visible.
            " "
        }
        snackbar.setAction(actionText, listener)
    }

    // Only DISMISS_EVENT_SWIPE calls onDismiss. Taps on the action and calls to dismiss() do not.
    val bar = snackbar.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
        override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
            if (event == DISMISS_EVENT_SWIPE) {
                onDismiss?.invoke()
            }
        }
    })

    val snackbarView = bar.view
    // Lets longer messages wrap onto up to MAX_TEXT_LINES lines.
    snackbarView.findViewById<TextView>(R.id.snackbar_text).maxLines = MAX_TEXT_LINES

    val action = snackbarView.findViewById<Button>(R.id.snackbar_action)
    // An icon takes precedence over a text resource: when both are given, only the icon shows.
    // When neither is given, the button keeps whatever setAction gave it.
    when {
        iconRes != null -> {
            action.text = null
            action.setBackgroundResource(iconRes)
        }
        actionRes != null && actionRes != 0 -> {
            action.setText(actionRes)
            // Removes the background so only the text label is shown.
            action.background = null
        }
    }
    // Showing goes through runWhenLaidOut on the root view. The snackbar is still returned at
    // once, so callers can keep it, for example to dismiss it later.
    view.runWhenLaidOut { bar.show() }
    return bar
}
