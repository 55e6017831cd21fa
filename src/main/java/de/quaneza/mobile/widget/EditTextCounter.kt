/*
 * Shows a "current/max" character counter for an EditText and scrolls it into view after a tap.
 * attach registers this view as a TextWatcher, so each edit stores the new length and redraws the
 * counter in the default or exceeded text appearance. It also sets a touch listener that, when the
 * finger lifts, posts a delayed ScrollIntoViewTask on the field's parent and cancels any earlier
 * one. detach removes both listeners and the pending task and should get the same EditText.
 */
package de.quaneza.mobile.widget

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat

import de.quaneza.mobile.R
import de.quaneza.mobile.deeplinks.util.runWhenLaidOut
import kotlin.jvm.JvmOverloads

class EditTextCounter @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr), TextWatcher {

    private companion object {
        /**
         * Delay between the finger lifting and the scroll request.
         */
        const val DELAY_MS = 320L
    }

    private var maxSymbolCount = 0
    private var currentLength = 0
    private val counterView: TextView

    val attrs: AttributeSet?
    private val defaultTextAppearance: Int
    private val exceededTextAppearance: Int

    /**
     * Last posted scroll task, kept so that a later tap or detach can cancel it.
     */
    private var pendingUpdate: ScrollIntoViewTask? = null

    init {
        this.attrs = attrs

        context.obtainStyledAttributes(attrs,
                R.styleable.EditTextCounter,
                0,
                0).run {
            // Indices 0 to 2 follow the attribute order of the EditTextCounter styleable, and
            // missing attributes give 0.
            defaultTextAppearance = getResourceId(1, 0)
            exceededTextAppearance = getResourceId(2, 0)
            maxSymbolCount = getInteger(0, 0)

            // The layout is inflated into this view first, because findViewById needs counterView
            // to exist.
            inflate(context, R.layout.view_edittext_counter, this@EditTextCounter)

            counterView = findViewById(R.id.counterView)
            // Shows "0/max" before any text has been typed.
            updateCounter()

            recycle()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    fun attach(editText: EditText) {
        editText.addTextChangedListener(this@EditTextCounter)
        editText.setOnTouchListener { _: View, event: MotionEvent ->
            if (event.action == MotionEvent.ACTION_UP) {
                // A new tap replaces a task that is still waiting, so only the latest tap scrolls.
                pendingUpdate?.let { cancelPending(it) }

                pendingUpdate = ScrollIntoViewTask(editText)

                (editText.parent as ViewGroup).postDelayed(pendingUpdate, DELAY_MS)

            }
            // Returning false leaves the touch to the EditText, so cursor placement and the
            // keyboard still work.
            false
        }
    }

    override fun beforeTextChanged(s: CharSequence?,
                                   start: Int,
                                   count: Int,
                                   after: Int) {
    }

    override fun onTextChanged(s: CharSequence?,
                               start: Int,
                               before: Int,
                               count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        // A null Editable counts as empty.
        currentLength = s?.length ?: 0
        updateCounter()
    }

    fun detach(editText: EditText) {
        editText.removeTextChangedListener(this)
        editText.setOnTouchListener(null)
        pendingUpdate?.let { cancelPending(it) }
    }

    fun setMaxSymbolCount(amount: Int) {
        // An unchanged limit skips the redraw.
        if (maxSymbolCount == amount) return

        maxSymbolCount = amount

        updateCounter()
    }

    private fun updateCounter() {
        counterView.text = "$currentLength/$maxSymbolCount"
        TextViewCompat.setTextAppearance(
                counterView,
                if (currentLength > maxSymbolCount) exceededTextAppearance
                else defaultTextAppearance)
    }

    private fun cancelPending(task: ScrollIntoViewTask?) {
        // The callback is removed from the parent of the task's own EditText, the same view it was
        // posted to in attach.
        task?.let {
            (it.editText.parent as ViewGroup).removeCallbacks(it)
        }
    }

    private inner class ScrollIntoViewTask(val editText: EditText): Runnable {
        override fun run() {
            with(editText) {
                ((parent as ViewGroup).runWhenLaidOut {
                    this@EditTextCounter.parent.requestChildFocus(this, this@EditTextCounter)
                })
            }
        }
    }
}
