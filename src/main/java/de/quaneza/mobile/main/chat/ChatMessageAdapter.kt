/*
 * Shows a chat conversation in a RecyclerView on top of DiffingAdapter, which is given comparators
 * that put newer messages first, match rows by messageId and treat a row as unchanged while its id
 * and status stay the same. Each message gets a view type from its direction, its type and its
 * content, and that type picks a holder subclass that binds text, time, a status icon, a document
 * preview or a link. Long presses on a holder's click target go to the MessageChangeListener, and
 * document taps go to the DocumentListener. Attach and detach of non-header rows are reported to
 * the optional visibility listener. setProfile should be called before voucher rows are created,
 * since VoucherHolder reads the profile when it is built and again when it is bound.
 */
package de.quaneza.mobile.main.chat

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.graphics.Paint
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import de.quaneza.mobile.data.chat.Message
import de.quaneza.mobile.data.chat.MessageDocument
import de.quaneza.mobile.data.chat.MessageStatus
import de.quaneza.mobile.data.chat.MessageType
import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.dates.SmartDateFormatter
import de.quaneza.mobile.deeplinks.util.setVisible
import de.quaneza.mobile.support.Action
import de.quaneza.mobile.support.AlertDialogBuilder
import de.quaneza.mobile.support.DiffingAdapter
import de.quaneza.mobile.support.ImageLoader
import de.quaneza.mobile.support.Navigator
import de.quaneza.mobile.widget.bottomnavigation.TintImageView
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * userId tells outgoing messages from incoming ones; visibilityListener may be null, in which case
 * attach and detach events are dropped.
 */
class ChatMessageAdapter(
  context: Context,
  private val userId: String,
  private val listener: DocumentListener,
  private val longClickListener: MessageChangeListener,
  private val visibilityListener: MessageActionListener? = null
) : DiffingAdapter<Message, ChatMessageAdapter.MessageViewHolder>(
  NEWEST_FIRST,
  true,
  ITEM_IDENTITY,
  CONTENT_IDENTITY
) {

  companion object {

    /**
     * View types returned by getItemType and switched on in createItemViewHolder; any value not
     * matched there falls back to an incoming text row.
     */
    private const val TYPE_INCOMING_TEXT = 0
    private const val TYPE_INCOMING_DOCUMENT = 1
    private const val TYPE_OUTGOING_TEXT = 2
    private const val TYPE_OUTGOING_DOCUMENT = 3
    private const val TYPE_VOUCHER = 4
    private const val TYPE_TRUSTPILOT = 5

    /**
     * Used only to skip header rows in the attach and detach callbacks, so it must stay distinct
     * from the item types above.
     */
    private const val TYPE_HEADER = -832567834

    /**
     * Reversed comparison: with a at 10:00 and b at 11:00, b.date.compareTo(a.date) is positive,
     * so a sorts after b and the newest message comes first.
     */
    private val NEWEST_FIRST =
      Comparator<Message> { message: Message, message1: Message -> compareDates(message, message1) }

    private val ITEM_IDENTITY =
      Comparator<Message> { message: Message, message1: Message -> compareIds(message, message1) }

    private val CONTENT_IDENTITY =
      Comparator<Message> { message: Message, message1: Message ->
        compareContent(
          message,
          message1
        )
      }

    /**
     * Acts only as an equality test, since it never returns a negative value; a message whose id
     * and status are unchanged counts as identical even if other fields differ.
     */
    private fun compareContent(a: Message, b: Message): Int {
      return if (b.messageId == a.messageId && b.status == a.status) {
        0
      } else {
        1
      }
    }

    private fun compareIds(a: Message, b: Message): Int {
      return if (b.messageId == a.messageId) {
        0
      } else {
        1
      }
    }

    private fun compareDates(a: Message, b: Message): Int {
      return b.date.compareTo(a.date)
    }

    /**
     * Reads bindingAdapterPosition at click time, so the listener gets the row's current position;
     * returning true consumes the long press.
     */
    private fun handleLongClick(
      adapter: ChatMessageAdapter,
      holder: MessageViewHolder,
      msg: Message,
      _view: View
    ): Boolean {
      adapter.longClickListener.onMessageChanged(holder.bindingAdapterPosition, msg)
      return true
    }
  }

  init {
    // Stable ids come from getItemStableId, which hashes messageId, so a row keeps its id across
    // reorders.
    setHasStableIds(true)
  }

  /**
   * Shared by every holder through formatTime and renders only hours and minutes; the day is
   * carried by the section key.
   */
  private val timeFormat: SimpleDateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
  private val dateFormatter: SmartDateFormatter = SmartDateFormatter(context)
  /**
   * Stays null until setProfile is called; voucher rows depend on it.
   */
  private var profile: Profile? = null

  fun setProfile(profile: Profile) {
    this.profile = profile
  }

  private fun isIncoming(message: Message): Boolean {
    // Any message not from userId counts as incoming, including system messages.
    return !message.isFromUser(userId)
  }

  override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
    super.onViewAttachedToWindow(holder)
    // The position can be NO_POSITION while adapter updates are pending, and then nothing is
    // reported.
    val position = holder.bindingAdapterPosition
    if (position != RecyclerView.NO_POSITION) {
      // Header rows have no backing Message, so getItem would not apply to them.
      if (getItemViewType(position) != TYPE_HEADER) {
        val message = getItem(position)
        visibilityListener?.onMessageInserted(position, message)
      }
    }
  }

  override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
    super.onViewDetachedFromWindow(holder)
    val position = holder.bindingAdapterPosition
    if (position != RecyclerView.NO_POSITION) {
      if (getItemViewType(position) != TYPE_HEADER) {
        val message = getItem(position)
        visibilityListener?.onMessageUpdated(position, message)
      }
    }
  }

  override fun getItemStableId(item: Message): Long {
    return item.messageId.hashCode().toLong()
  }

  /**
   * Order of checks matters: outgoing text is matched first, so an outgoing text containing a
   * voucher link stays a plain outgoing row, while an incoming text with a voucher link becomes
   * TYPE_VOUCHER, and an outgoing document with a voucher link also becomes TYPE_VOUCHER.
   */
  override fun getItemType(item: Message): Int {
    return when {
      !isIncoming(item) && item.type == MessageType.TEXT -> TYPE_OUTGOING_TEXT
      item.getContent().isVoucherLink() ->
        TYPE_VOUCHER
      item.getContent().isTrustpilotReviewLink() -> TYPE_TRUSTPILOT
      !isIncoming(item) && item.type == MessageType.DOCUMENT -> TYPE_OUTGOING_DOCUMENT
      isIncoming(item) && item.type == MessageType.DOCUMENT -> TYPE_INCOMING_DOCUMENT
      else -> TYPE_INCOMING_TEXT
    }
  }

  /**
   * The formatted date is the section key, so messages whose dates format to the same string share
   * one section.
   */
  override fun getSectionKey(item: Message): String? {
    return dateFormatter.format(item.date)
  }

  override fun bindItem(holder: MessageViewHolder, item: Message) {
    holder.bind(item)
    // Set after holder.bind, so for document holders this listener replaces the long-click
    // listener that bindPreview put on the preview container; both report onMessageChanged.
    holder.getClickTarget().setOnLongClickListener { view: View ->
      handleLongClick(
        this,
        holder,
        item,
        view
      )
    }
  }

  /**
   * TYPE_INCOMING_TEXT and any unknown type both reach the else branch.
   */
  override fun createItemViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
    val inflater = LayoutInflater.from(parent.context)
    return when (viewType) {
      TYPE_OUTGOING_TEXT ->
        OutgoingTextHolder(inflater.inflate(R.layout.chat_message_outgoing_item, parent, false))
      TYPE_OUTGOING_DOCUMENT ->
        OutgoingDocumentHolder(
          inflater.inflate(
            R.layout.chat_message_outgoing_document_item,
            parent,
            false
          )
        )
      TYPE_INCOMING_DOCUMENT ->
        IncomingDocumentHolder(
          inflater.inflate(
            R.layout.chat_message_incoming_document_item,
            parent,
            false
          )
        )
      TYPE_VOUCHER ->
        VoucherHolder(inflater.inflate(R.layout.chat_message_eedoctors_voucher_item, parent, false))
      TYPE_TRUSTPILOT -> TrustpilotHolder(
        inflater.inflate(
          R.layout.chat_message_trustpilot_item,
          parent,
          false
        )
      )
      else -> IncomingTextHolder(inflater.inflate(R.layout.chat_message_incoming_item, parent, false))
    }
  }

  override fun getHeaderLayoutRes(): Int {
    return R.layout.chat_detail_header
  }

  private open inner class IncomingTextHolder internal constructor(view: View) :
    MessageViewHolder(
      view
    ) {
    private val messageView: TextView = view.findViewById(R.id.inMessage)
    private val timeView: TextView = view.findViewById(R.id.inMessageInfoTime)
    /**
     * A detected long press is forwarded as performLongClick on the click target, which fires the
     * listener set in bindItem; for document subclasses the target is the preview container, not
     * the text view.
     */
    private val longPressDetector = LongPressGestureListener {
      getClickTarget().performLongClick()
    }
    private val gestureDetector = GestureDetector(view.context, longPressDetector)

    override fun getClickTarget(): View {
      return messageView
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun bind(msg: Message) {
      // A new touch listener is attached on every bind so touches on the text run through the
      // gesture detector.
      messageView.setOnTouchListener(GestureTouchListener(gestureDetector, longPressDetector))

      messageView.text = msg.getContent()
      // System messages never show an author; with a blank or missing name only the time is shown,
      // otherwise the time and the name are combined into one string.
      val name = if (msg.isFromSystem()) null else msg.author.name
      val time = formatTime(msg)
      timeView.text =
        if (name.isNullOrBlank()) time else itemView.context.getString(
          R.string.Chat_IncomingMessage_withAgent,
          time,
          name
        )
    }
  }

  private inner class IncomingDocumentHolder internal constructor(view: View) :
    IncomingTextHolder(view),
    Action {

    /**
     * Long clicks for this row go through the preview container returned by getClickTarget.
     */
    private val previewContainer: View = view.findViewById(R.id.inPrevContainer)
    private val preview = DocumentPreviewHolder(view)

    override fun getClickTarget(): View {
      return previewContainer
    }

    override fun bind(msg: Message) {
      super.bind(msg)
      // Passes the position at bind time, which bindPreview captures for its long-click callback.
      preview.bindPreview(msg, bindingAdapterPosition)
    }

    /**
     * Clears the preview image via DocumentPreviewHolder.clear.
     */
    override fun run() {
      preview.clear()
    }
  }

  private open inner class OutgoingTextHolder internal constructor(view: View) :
    MessageViewHolder(view) {

    private val messageView: TextView = view.findViewById(R.id.outMessage)
    private val timeView: TextView = view.findViewById(R.id.outMessageInfoTime)
    private val statusIcon: TintImageView = view.findViewById(R.id.outMessageInfoStatus)
    private val longPressDetector = LongPressGestureListener {
      getClickTarget().performLongClick()
    }
    private val gestureDetector = GestureDetector(view.context, longPressDetector)

    override fun getClickTarget(): View {
      return messageView
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun bind(msg: Message) {
      messageView.setOnTouchListener(GestureTouchListener(gestureDetector, longPressDetector))

      // A message with only whitespace, for example a document sent without text, hides the text
      // bubble.
      messageView.setVisible(msg.getContent().trim().isNotEmpty())
      messageView.text = msg.getContent()
      timeView.text = formatTime(msg)

      // Shown on every bind; any status not listed, including null, shows the sent icon.
      statusIcon.visibility = View.VISIBLE
      statusIcon.setBackgroundResource(
        when (msg.status) {
          MessageStatus.READ -> R.drawable.ic_chat_message_read
          MessageStatus.SENDING -> R.drawable.ic_clock
          MessageStatus.RECEIVED -> R.drawable.ic_chat_message_received
          MessageStatus.ERROR -> R.drawable.ic_chat_message_error
          else -> R.drawable.ic_chat_message_sent
        }
      )
    }
  }

  private inner class OutgoingDocumentHolder internal constructor(view: View) :
    OutgoingTextHolder(view),
    Action {

    /**
     * Long clicks for this row go through the preview container returned by getClickTarget.
     */
    private val previewContainer: View = view.findViewById(R.id.outPrevContainer)
    private val preview = DocumentPreviewHolder(view)

    override fun getClickTarget(): View {
      return previewContainer
    }

    override fun bind(msg: Message) {
      super.bind(msg)
      preview.bindPreview(msg, bindingAdapterPosition)
    }

    /**
     * Clears the preview image via DocumentPreviewHolder.clear.
     */
    override fun run() {
      preview.clear()
    }
  }

  private inner class VoucherHolder internal constructor(view: View) : MessageViewHolder(view) {

    private val codeView: TextView = view.findViewById(R.id.eedoctorCode)
    private val timeView: TextView = view.findViewById(R.id.eedoctorMessageInfoTime)
    private val container: LinearLayout = view.findViewById(R.id.eedoctorMessageContainer)

    /**
     * Styling is decided once when the holder is created, and nothing here resets it, so a
     * recycled holder keeps the greyed style; with no profile yet, no styling is applied.
     */
    init {
      val context = view.context
      val profile = profile
      if (context != null && profile != null) {
        val consent = profile.videoConsultationConsent
        // Without video consultation consent the voucher code is shown greyed out and struck through
        if (consent != Profile.Consent.ACCEPTED) {
          codeView.setTextColor(ContextCompat.getColor(context, R.color.medium_light_grey))
          codeView.paintFlags = codeView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        }
      }
    }

    override fun getClickTarget(): LinearLayout {
      return container
    }

    override fun bind(msg: Message) {
      // Without a profile the bind stops here, leaving the code, click handler and time unset.
      val profile = profile ?: return
      val voucherUrl = msg.getContent()
      codeView.text = voucherUrl.extractVoucherCode()
      container.setOnClickListener { view ->
        if (profile.videoConsultationConsent != Profile.Consent.ACCEPTED) {
          AlertDialogBuilder(itemView.context)
            .setMessage(R.string.Chat_VoucherDisabledMessage)
            .setPositiveButton(R.string.App_OK, null)
            .show()
        } else {
          // With consent, the URL opens only after the user confirms leaving the app.
          AlertDialogBuilder(itemView.context)
            .setMessage(R.string.App_LeavingAppMessage)
            .setPositiveButton(
              R.string.Chat_OpenVoucherLink
            ) { _: DialogInterface, _: Int ->
              Navigator.openUrl(itemView.context, voucherUrl)
            }
            .setNegativeButton(R.string.App_Cancel, null)
            .show()
        }
      }
      timeView.text = formatTime(msg)
    }
  }

  private inner class DocumentPreviewHolder internal constructor(view: View) {

    private val previewContainer: View = view.findViewById(R.id.messageDocPreviewContainer)
    private val titleView: TextView = view.findViewById(R.id.messageDocTitle)
    private val previewImage: ImageView = view.findViewById(R.id.messageDocPreview)

    fun clear() {
      // Cancels any pending load before blanking the view so a late result cannot land on a
      // recycled row.
      ImageLoader.clear(previewImage)
      previewImage.setImageDrawable(null)
    }

    fun bindPreview(msg: Message, position: Int) {
      // Non-document messages leave title, listeners and image untouched.
      if (msg !is MessageDocument) {
        return
      }
      val docData = msg.data
      titleView.text = docData.documentTitle
      previewContainer.setOnClickListener { listener.onDocumentSelected(msg) }
      // Uses the position passed in at bind time, unlike handleLongClick, which reads it when
      // clicked.
      previewContainer.setOnLongClickListener {
        longClickListener.onMessageChanged(position, msg)
        true
      }
      // Shows the default document drawable as placeholder while the thumbnail URL loads.
      ImageLoader.load(previewImage, R.drawable.ic_document_default, docData.getThumbnailUrl())
    }
  }

  private inner class TrustpilotHolder internal constructor(view: View) : MessageViewHolder(view) {

    private val container: LinearLayout = view.findViewById(R.id.trustMessageContainer)
    private val timeView: TextView = view.findViewById(R.id.trustMessageInfoTime)

    override fun getClickTarget(): LinearLayout {
      return container
    }

    override fun bind(msg: Message) {
      // The message content is opened directly as a URL, with no confirmation dialog.
      container.setOnClickListener { view ->
        Navigator.openUrl(itemView.context, msg.getContent())
      }
      timeView.text = formatTime(msg)
    }
  }

  /**
   * Base for all row holders: getClickTarget names the view that receives the long-click listener
   * from bindItem, and formatTime uses the adapter's shared time format.
   */
  abstract inner class MessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    abstract fun getClickTarget(): View

    protected fun formatTime(msg: Message): String {
      return timeFormat.format(msg.date)
    }

    abstract fun bind(msg: Message)
  }
}
