package de.quaneza.mobile.deeplinks.util

import android.content.res.Resources
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.core.graphics.drawable.DrawableCompat
import com.google.android.material.textfield.TextInputLayout
import de.quaneza.mobile.support.KeyboardUtils

/**
 * Subscribe to text change events. Provide a callback to handle the string when the text actually changes.
 * Returns a TextWatcher that should be used to remove the watcher when appropriate (e.g. when the
 * view is about to be recycled).
 */
internal fun EditText.addTextChangeCallback(cb: (String) -> Unit): TextWatcher {
    // Seeded with the current text, so the callback fires only for real changes and not for
    // setting identical text. Remove the returned watcher with removeTextChangedListener before
    // the view is reused.
    val watcher = object : TextWatcher {
        private var previous = text.toString()

        override fun afterTextChanged(s: Editable?) {
            val newText = s.toString()
            if (newText != previous) {
                previous = newText
                cb(newText)
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }
    addTextChangedListener(watcher)
    return watcher
}

/**
 * Requests focus for this [EditText] and shows the software keyboard. The keyboard is hidden
 * again once the view loses focus.
 */
internal fun EditText.focusAndShowKeyboard() {
    // Replaces any existing focus listener. The keyboard is hidden on the first focus loss after
    // this call and on every later one.
    requestFocus()
    KeyboardUtils.showKeyboard(this)

    onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
        if (!hasFocus) KeyboardUtils.hideKeyboard(view)
    }
}

/**
 * Set a string resource id to the error property of a [TextInputLayout].
 */
internal fun TextInputLayout.setErrorRes(@StringRes resId: Int) {
    error = context.resources.getString(resId)
}

/**
 * Set max length while keeping existing filters.
 *
 * @param maxLength Max length in characters.
 */
internal fun EditText.setMaxLength(maxLength: Int) {
    // Appends rather than replaces. Calling this twice keeps both LengthFilters, so the smaller
    // limit wins.
    val filterArray: Array<InputFilter> = this.filters.plus(InputFilter.LengthFilter(maxLength))
    this.filters = filterArray
}

/**
 * Sets the cursor to end of the [text].
 */
internal fun EditText.moveCursorToEnd() {
    setSelection(text.length)
}

/**
 * Sets text only when it's not the same as current text [sequence] and preserves focus
 */
internal fun TextView.setTextIfChanged(sequence: CharSequence?): Boolean {
    // A null sequence counts as empty text, so null on an empty view is a no-op and returns false.
    return if (text.toString() != (sequence?.toString() ?: "")) {
        val hadFocus = hasFocus()
        setText(sequence)
        // Setting text can move focus to this view. Clearing it keeps the view unfocused when it
        // was not focused before.
        if (!hadFocus) {
            clearFocus()
        }
        true
    } else {
        false
    }
}

/**
 * Tints the background with the color resolved from the given theme attribute.
 */
internal fun EditText.tintBackgroundFromAttr(@AttrRes attr: Int) {
    val typedValue = TypedValue()
    val theme: Resources.Theme = context.theme
    // resolveRefs = true follows references, so data holds the final color when the attribute
    // points to a color.
    theme.resolveAttribute(attr, typedValue, true)
    @ColorInt val color: Int = typedValue.data
    // mutate() stops the tint from reaching other views that share the same background drawable
    // state.
    DrawableCompat.setTint(background.mutate(), color)
}
