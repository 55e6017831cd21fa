/*
 * Shows a popup menu of actions for a chat message, with a spotlight background that dims
 * everything but the message. A message change asks the view model to load actions. Once attach
 * has subscribed to its state, each ActionsLoaded result builds the menu for the message's adapter
 * position, scrolls there and shows the menu one main-thread turn later. While a menu is open,
 * scroll and layout listeners on the list keep the spotlight updated or dismiss the menu. The
 * dismiss callback removes those listeners again. menuOpenSubject reports open and closed to
 * outside observers.
 */
package de.quaneza.mobile.main.chat

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import de.quaneza.mobile.data.chat.ChatMessageActions.MessageAction
import de.quaneza.mobile.data.chat.Message
import de.quaneza.mobile.data.chat.MessageActionsViewModel
import de.quaneza.mobile.data.chat.MessageActionsViewModel.MessageActionsState
import de.quaneza.mobile.data.chat.MessageActionsViewModel.MessageActionsState.ActionsLoaded
import de.quaneza.mobile.deeplinks.util.runWhenLaidOut
import de.quaneza.mobile.widget.ChatPopupMenu
import de.quaneza.mobile.widget.LayoutChangeListener
import de.quaneza.mobile.widget.PopupMenuBuilder.PopupMenuItem
import de.quaneza.mobile.widget.SpotlightBackground
import de.quaneza.mobile.widget.ViewClipBackground
import de.quaneza.mobile.widget.build
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

private const val DEBOUNCE_MILLIS = 300L

class MessageActionsController(
    private val userId: String,
    private val chatActionsViewModel: MessageActionsViewModel,
    private val onMessageActionSelected: (message: Message, action: MessageAction) -> Unit
) : MessageChangeListener {
    /**
     * Subscription to the view model state; attach replaces it and detach disposes it.
     */
    private var subscription: Disposable? = null
    /**
     * Set by attach; while this or recyclerView is null, loaded actions show no menu.
     */
    private var activity: Activity? = null
    private var recyclerView: RecyclerView? = null
    private var popupMenu: ChatPopupMenu? = null
    /**
     * A BehaviorSubject, so a new subscriber to getMenuOpenStream at once gets the current open
     * flag, which starts as false.
     */
    private val menuOpenSubject = BehaviorSubject.createDefault(false)

    override fun onMessageChanged(position: Int, message: Message) {
        chatActionsViewModel.loadActions(position, message)
    }

    fun attach(activity: Activity, recyclerView: RecyclerView) {
        this.activity = activity
        this.recyclerView = recyclerView

        subscription?.dispose()
        // throttleFirst passes the first state and drops any others for 300 ms after it. For
        // example, states at 0 ms and 200 ms show one menu, and a state at 350 ms shows another.
        subscription = chatActionsViewModel.state
            .throttleFirst(DEBOUNCE_MILLIS, TimeUnit.MILLISECONDS)
            .subscribe { onChatActionEvent(it) }
    }

    fun getMenuOpenStream(): Observable<Boolean> = menuOpenSubject

    fun detach() {
        popupMenu?.dismiss()
        subscription?.dispose()
    }

    /**
     * Message rows anchor on their click target so the spotlight and popup fit the bubble; other
     * rows use the whole item view.
     */
    private fun getAnchorView(viewHolder: RecyclerView.ViewHolder): View {
        return if (viewHolder is ChatMessageAdapter.MessageViewHolder) {
            viewHolder.getClickTarget()
        } else {
            viewHolder.itemView
        }
    }

    private fun onChatActionEvent(messageActionState: MessageActionsState) {
        // States other than ActionsLoaded are ignored here.
        if (messageActionState is ActionsLoaded) {
            showMessageMenu(messageActionState)
        }
    }

    private fun createMenuItems(
        message: Message,
        actions: List<MessageAction>
    ): List<PopupMenuItem> {
        // Each loaded action becomes one menu item. The COPY item sends the message and COPY back
        // through onMessageActionSelected.
        return actions.map { action ->
            when (action) {
                MessageAction.COPY -> {
                    PopupMenuItem().apply {
                        setTitle(R.string.Chat_Action_Copy)
                        setIcon(R.drawable.ic_chat_copy)
                        setOnClick {
                            onMessageActionSelected(message, MessageAction.COPY)
                        }
                    }
                }
            }
        }
    }

    private fun showMessageMenu(loaded: ActionsLoaded) {
        // The old menu is dismissed before the null checks, so a new result closes any open menu
        // even when no new one can be shown.
        popupMenu?.dismiss()
        val fromUser = loaded.message.isFromUser(userId)
        val recyclerView = recyclerView ?: return
        val activity = activity ?: return
        // Returns without a menu when the row at that position is not currently laid out.
        val holder = recyclerView.findViewHolderForAdapterPosition(loaded.position) ?: return
        val itemView = holder.itemView ?: return
        val context = itemView.context

        val popupMenu = build {
            section {
                createMenuItems(loaded.message, loaded.actions).forEach { addItem(it) }
            }
            // The menu sits at the bottom and on the side of the message: END for the user's own
            // messages, START for others.
            setGravity(when (fromUser) {
                true -> Gravity.END
                false -> Gravity.START
            } or Gravity.BOTTOM)
        }

        // Setup spotlight background
        val anchor = getAnchorView(holder)
        val background = SpotlightBackground(context)
        // The dismiss lambda is not run at once; recyclerView.runWhenLaidOut receives it as the
        // listener's layout-change action.
        val registerScrollDismiss: () -> Unit = {
            recyclerView.runWhenLaidOut { popupMenu.dismiss() }
        }
        val layoutListener = LayoutChangeListener(registerScrollDismiss)
        val scrollListener = SpotlightScrollListener(background)
        // All setup below is undone on dismiss: the spotlight fades out, closed is reported, and
        // both listeners are removed so later scrolls and layouts no longer touch this menu.
        popupMenu.setOnDismiss {
            background.fadeOut()
            menuOpenSubject.onNext(false)
            recyclerView.removeOnLayoutChangeListener(layoutListener)
            recyclerView.removeOnScrollListener(scrollListener)
        }
        // Deep links the user should handle get a clip with every corner rounded. Other messages
        // keep one bottom corner square on their side: left for the partner, right for the user.
        if (loaded.message.getContent().isDeepLinkToHandle(fromUser)) {
            background.setSpotlightTarget(ViewClipBackground(anchor))
        } else {
            if (!fromUser) {
                background.setSpotlightTarget(ViewClipBackground(anchor, roundBottomLeftCorner = false))
            } else {
                background.setSpotlightTarget(ViewClipBackground(anchor, roundBottomRightCorner = false))
            }
        }
        recyclerView.addOnScrollListener(scrollListener)
        // The spotlight is drawn over the window's decor view, so it covers the whole activity and
        // not just the list.
        background.fadeIn(activity.window.decorView as ViewGroup)
        menuOpenSubject.onNext(true)

        // Show menu when recyclerview was finished scrolling
        recyclerView.addOnLayoutChangeListener(layoutListener)
        // The scroll brings the row into view. The menu is shown through post, so show runs after
        // the current main-thread work rather than during this call.
        recyclerView.scrollToPosition(loaded.position)
        recyclerView.post { showPopupMenu(popupMenu, context, anchor) }
        // Stored so a later result, detach or the next showMessageMenu call can dismiss it.
        this.popupMenu = popupMenu
    }

    private fun showPopupMenu(popupMenu: ChatPopupMenu, context: Context, anchor: View) {
        popupMenu.show(context, anchor)
    }

    /**
     * A scroll listener to update the spotlight background.
     */
    internal class SpotlightScrollListener(
        private val background: SpotlightBackground
    ) : RecyclerView.OnScrollListener() {

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Redraws the spotlight on every scroll step so the clipped area follows the anchor as
            // it moves.
            background.invalidate()
        }
    }

}
