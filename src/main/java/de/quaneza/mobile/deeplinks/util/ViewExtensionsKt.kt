@file:JvmName("ViewExtensionsKt")

package de.quaneza.mobile.deeplinks.util

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.transition.AutoTransition
import androidx.transition.Transition
import androidx.transition.TransitionManager
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import de.quaneza.mobile.di.ServiceLocator2

fun View.beginTransition(duration: Long? = null) {
    // Only a ViewGroup can host a delayed transition. For any other view this returns without
    // animating.
    if (this !is ViewGroup) {
        return
    }
    val transition: Transition = AutoTransition().apply {
        // With a null duration, AutoTransition keeps its default duration.
        if (duration != null) {
            this.setDuration(duration)
        }
    }
    TransitionManager.beginDelayedTransition(this, transition)
}

fun ExtendedFloatingActionButton.setExtended(extended: Boolean) {
    if (extended) {
        this.extend()
    } else {
        this.shrink()
    }
}

/**
 * To avoid complex view hierarchies and nested layout passes,
 * CoordinatorLayout takes a flat approach by centralizing all information about the behavior
 * of all of its child views in a single location: the LayoutParams of its child views.
 */
internal inline fun <reified B : CoordinatorLayout.Behavior<*>> View.getLayoutBehavior(): B {
    // Throws ClassCastException if the parent is not a CoordinatorLayout or the behavior is not of
    // type B. A null behavior also fails the non-null cast.
    return (layoutParams as CoordinatorLayout.LayoutParams).behavior as B
}

fun TextView.getTextString(): String {
    return this.text.toString()
}

internal fun View.hide() {
    this.visibility = View.GONE
}

internal fun View.makeInvisible() {
    this.visibility = View.INVISIBLE
}

/**
 * Removes all views of type T from a view group
 */
internal inline fun <reified T> ViewGroup.removeAllChildren() {
    // Iterates backwards so each removal does not shift the indices still to be visited.
    for (i in this.childCount - 1 downTo 0) {
        val view = this.getChildAt(i)
        if (view is T) {
            this.removeViewAt(i)
        }
    }
}

internal fun View.runWhenLaidOut(action: () -> Unit) {
    if (!this.isLaidOut || this.isLayoutRequested) {
        this.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself, so the action runs at most once.
                this@runWhenLaidOut.viewTreeObserver.removeOnGlobalLayoutListener(this)
                action()
            }
        })
    } else {
        // When no layout is pending, the action runs synchronously.
        action()
    }
}

internal fun View.setTrackedClickListener(listener: View.OnClickListener, trackingId: Int) {
    this.setOnClickListener { view ->
        ServiceLocator2.provideInteractionsRecorder().recordNext(trackingId)
        listener.onClick(view)
    }
}

internal fun TextView.setTextFormatted(@StringRes strRes: Int, vararg args: Any) {
    val text = context.getString(strRes, *args)
    this.text = text
}

fun View.show() {
    this.visibility = View.VISIBLE
}

fun View.setVisible(visible: Boolean) {
    if (visible) {
        this.show()
    } else if (!visible) {
        this.hide()
    }
}

/**
 * Sets the height by updating the layout parameter.
 *
 * @param height The new height in pixels
 */
fun View.setHeight(height: Int) {
    val layoutParams = this.layoutParams
    layoutParams.height = height
    // Reassigning layoutParams triggers a new layout pass. layoutParams must be non-null, so the
    // view needs params set or a parent.
    this.layoutParams = layoutParams
}
