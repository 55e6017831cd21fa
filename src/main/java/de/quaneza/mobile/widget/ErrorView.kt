/*
 * Shows an error icon, a message and an optional action button, and keeps the message across state
 * saving. The constructor inflates the layout and applies the icon and colour attributes. The show
 * methods set the text, show the button only when a listener is given and make the view visible,
 * while hide sets it to GONE. The message is stored as a string resource id or as plain text and
 * saved in a Bundle that wraps the superclass state.
 */
package de.quaneza.mobile.widget

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes

import de.quaneza.mobile.R
import kotlin.jvm.JvmOverloads

class ErrorView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    companion object {
        private const val KEY_MESSAGE_TEXT = "key_message_text"
        private const val KEY_MESSAGE_RES = "key_message_res"
        private const val KEY_SUPER = "key_super"
    }

    private val iconView: ImageView
    private val messageView: TextView
    private val actionButton: Button

    @StringRes
    private var messageRes: Int = 0
    private var messageText: String? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.error_view, this, true)

        orientation = VERTICAL

        context.obtainStyledAttributes(attrs, R.styleable.ErrorView).run {
            // Indices follow the ErrorView styleable order: 0 is the button colour, 1 the icon and
            // 2 the message colour.
            val messageColor = getColorStateList(2)
            val buttonColor = getColorStateList(0)

            // Without an icon attribute, the document-not-found drawable is used.
            val drawableRes = getResourceId(1, R.drawable.ic_document_not_found)

            // All values are read by now, so the typed array can be recycled before the views are
            // looked up.
            recycle()

            iconView = findViewById(R.id.errorViewIcon)
            messageView = findViewById(R.id.errorViewMessage)
            actionButton = findViewById(R.id.errorViewButton)

            iconView.setImageResource(drawableRes)
            messageColor?.let { messageView.setTextColor(it) }
            buttonColor?.let { actionButton.setTextColor(it) }
        }
    }

    fun hide() {
        this.visibility = GONE
    }

    fun showMessageRes(@StringRes messageResId: Int) {
        showMessageTextWithAction(context.getString(messageResId))
        // This is set after the call because showMessageTextWithAction resets messageRes to 0; in
        // the other order the id would be lost.
        messageRes = messageResId
    }

    fun showMessageResWithAction(@StringRes messageResId: Int, listener: View.OnClickListener?) {
        showMessageTextWithAction(context.getString(messageResId), listener)
        messageRes = messageResId
    }

    @JvmOverloads
    fun showMessageTextWithAction(messageText: String, listener: View.OnClickListener? = null) {
        this.messageText = messageText
        messageRes = 0

        messageView.text = messageText

        // A null listener hides the button, and any listener shows it.
        actionButton.visibility = listener?.let { VISIBLE } ?: GONE
        actionButton.setOnClickListener(listener)

        this.visibility = VISIBLE
    }

    override fun onRestoreInstanceState(parcelable: Parcelable) {
        // The state is assumed to be the Bundle built by onSaveInstanceState; any other Parcelable
        // fails the cast.
        val bundle = parcelable as Bundle

        messageRes = bundle.getInt(KEY_MESSAGE_RES)
        messageText = bundle.getString(KEY_MESSAGE_TEXT)

        // A stored resource id wins over text, so the message is looked up again in the current
        // resources.
        if (messageRes != 0) {
            messageView.setText(messageRes)
        } else {
            messageView.text = messageText
        }

        (bundle.getParcelable<Parcelable>(KEY_SUPER))?.let {
            super.onRestoreInstanceState(it)
        }
    }

    override fun onSaveInstanceState(): Parcelable {
        val superState = super.onSaveInstanceState()

        return Bundle().apply {
            putInt(KEY_MESSAGE_RES, messageRes)

            // Null or empty text is not stored, so restoring it then reads null.
            if (messageText?.isNotEmpty() == true)
                putString(KEY_MESSAGE_TEXT, messageText)

            putParcelable(KEY_SUPER, superState)
        }
    }
}
