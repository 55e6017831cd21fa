package de.quaneza.mobile.support

import android.widget.EditText

/**
 * Types a text into a field one character at a time, as if it were typed by hand.
 */
object TextAnimator {

    private const val CHARACTER_DELAY_MS = 80L

    /**
     * Types [text] into the field (replacing what it holds), one character every [CHARACTER_DELAY_MS] ms; the cursor
     * stays at the end. Each character fires the field's text watchers.
     */
    @JvmStatic
    fun typeText(editText: EditText, text: String) {
        text.forEachIndexed { index, _ ->
            editText.postDelayed({
                editText.setText(text.substring(0, index + 1))
                editText.setSelection(editText.text.length)
            }, CHARACTER_DELAY_MS * (index + 1))
        }
    }
}
