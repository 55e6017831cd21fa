/*
 * An ExpandableLayout that shows a message: it hosts a swappable message layout inside a container
 * and expands when a message is shown. It can collapse itself after a delay through a main-thread
 * handler. The message text or string resource is kept so it can be saved in a Bundle with the
 * parent state and put back on restore.
 */
package de.quaneza.mobile.widget

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes

import de.quaneza.mobile.R
import de.quaneza.mobile.deeplinks.util.setVisible
import net.cachapa.expandablelayout.ExpandableLayout

class MessageView : ExpandableLayout {

    // Life cycle

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // Property initializers run before this body, so layoutRes is already 0 when setLayoutRes
        // is called below.
        val view = inflate(context, R.layout.message_view_container, this)
        container = view.findViewById(R.id.messageViewContainer)

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.MessageView)
        val layoutRes = typedArray.getResourceId(0, DEFAULT_LAYOUT)
        typedArray.recycle()

        setLayoutRes(layoutRes)

        setParallax(PARALLAX)

        handler = Handler(Looper.getMainLooper())
    }

    // Fields

    private val container: FrameLayout

    @LayoutRes
    private var layoutRes: Int = 0

    private var messageView: TextView? = null
    private var actionView: ImageView? = null

    @StringRes
    private var messageRes: Int = 0
    private var messageText: String? = null

    private val handler: Handler

    // Methods

    fun setLayoutRes(@LayoutRes layoutRes: Int): MessageView {
        // Returns early when the same layout is requested, which keeps the current views and their
        // text.
        if (this.layoutRes == layoutRes) {
            return this
        }
        this.layoutRes = layoutRes
        // The layout is inflated without a parent and then added to the container, replacing the
        // previous message layout. messageView and actionView stay null if the layout lacks those
        // ids.
        val view = inflate(context, layoutRes, null)
        messageView = view.findViewById(R.id.tvMessage)
        actionView = view.findViewById(R.id.btnEnd)

        container.removeAllViews()
        container.addView(view)
        return this
    }

    fun showMessageRes(@StringRes messageRes: Int) {
        this.messageRes = messageRes
        showMessage(context.getString(messageRes))
    }

    fun showMessageResWithListener(@StringRes messageRes: Int, listener: OnClickListener?) {
        this.messageRes = messageRes
        showMessage(context.getString(messageRes), listener)
    }

    fun showMessageResWithListenerDelay(@StringRes messageRes: Int, listener: OnClickListener? = null, delay: Long = DEFAULT_DURATION) {
        this.messageRes = messageRes
        showMessage(context.getString(messageRes), listener, delay)
    }

    fun showMessageText(message: String) {
        showMessage(message)
    }

    fun showMessageWithListener(message: String, listener: OnClickListener?) {
        showMessage(message, listener)
    }

    /**
     * Pending collapses are cancelled first, so a delay from an earlier message cannot close this
     * one. A delay of 0 keeps the message open; a delay of 3000, for example, collapses it three
     * seconds after this call.
     */
    fun showMessage(message: String, listener: OnClickListener? = null, delay: Long = DEFAULT_DURATION) {
        handler.removeCallbacksAndMessages(null)

        this.messageText = message
        messageView?.text = message
        // The action icon is visible only when a listener is given.
        actionView?.setVisible(listener != null)
        actionView?.setOnClickListener(listener)
        expand()

        if (delay != DEFAULT_DURATION) {
            handler.postDelayed({
                collapse()
            }, delay)
        }
    }

    // State

    override fun onRestoreInstanceState(parcelable: Parcelable) {
        // Expects the Bundle built by onSaveInstanceState. A non-zero messageRes wins over the
        // saved text. The text key is absent when the text was empty, which gives null.
        val bundle = parcelable as Bundle
        messageRes = bundle.getInt(KEY_MESSAGE_RES)
        messageText = bundle.getString(KEY_MESSAGE_TEXT)
        if (messageRes != 0) {
            messageView?.setText(messageRes)
        } else {
            messageView?.text = messageText
        }
        val parcel = bundle.getParcelable<Parcelable>("super_state")
        if (parcel != null) {
            super.onRestoreInstanceState(parcel)
        }
    }

    override fun onSaveInstanceState(): Parcelable? {
        val parcelable = super.onSaveInstanceState()
        val bundle = Bundle()
        bundle.putInt(KEY_MESSAGE_RES, messageRes)
        if (!messageText.isNullOrEmpty()) {
            bundle.putString(KEY_MESSAGE_TEXT, messageText)
        }
        bundle.putParcelable("super_state", parcelable)
        return bundle
    }

    companion object {
        @LayoutRes
        private const val DEFAULT_LAYOUT = R.layout.message_view_default
        private const val KEY_MESSAGE_RES = "key_message_res"
        private const val KEY_MESSAGE_TEXT = "key_message_text"
        private const val PARALLAX = 0.7F
        private const val DEFAULT_DURATION = 0L
    }
}
