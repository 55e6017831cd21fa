/*
 * Adds two swipe gestures to the documents list: one starts an export of the row's document, the
 * other toggles its paid mark. A SwipeActionCallback is built with per-side colors, icons and
 * labels. PositionRules gate it by consulting the DocumentListView and the export presenter, and a
 * DrawableProvider styles it by choosing paid or unpaid text and color for each row. attachTo
 * hooks the callback into a RecyclerView, while bind and close manage a queue of two onboarding
 * hints. Every row lookup goes through listener.getItem, so positions must be valid for the
 * listener's current data.
 */
package de.quaneza.mobile.main.documents

import android.content.Context
import android.graphics.drawable.BitmapDrawable

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.DocumentMarkEvent
import de.quaneza.mobile.data.documents.DocumentExportPresenter
import de.quaneza.mobile.data.documents.DocumentItem
import de.quaneza.mobile.data.documents.DocumentWithPaidMark
import de.quaneza.mobile.data.documents.MarkAsPaidViewModel
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.hint.HintQueue
import de.quaneza.mobile.widget.DrawableProvider
import de.quaneza.mobile.widget.PositionRules
import de.quaneza.mobile.widget.SwipeActionCallback

class DocumentSwipeActions(
        context: Context,
        private val listener: DocumentListView,
        private val exportDocumentViewModel: DocumentExportPresenter,
        private val paidMarkViewModel: MarkAsPaidViewModel,
        private val tracker: AnalyticsTracker) {

    private val swipeActionsHelper = HintQueue()

    /**
     * A row already paid by the customer gets the unpaid prompt, and any other row gets the paid
     * prompt. Position -1 returns the paid prompt without looking up an item. The cast assumes the
     * row is a DocumentWithPaidMark and throws ClassCastException otherwise. The drawable fields
     * are read only when this is called, after construction has set them.
     */
    private val swipeCallback = object : DrawableProvider {
        override fun getDrawable(position: Int): BitmapDrawable {
            if (position == -1) {
                return paidDrawable!!
            }
            val item = listener.getItem(position) as DocumentWithPaidMark
            return (if (item.isPaidByCustomer()) unpaidDrawable else paidDrawable)!!
        }

        // Makes the same choice as getDrawable but returns a resolved color value, paidColor or
        // unpaidColor, rather than a resource id.
        override fun getResId(position: Int): Int {
            if (position == -1) {
                return paidColor
            }
            val item = listener.getItem(position) as DocumentWithPaidMark
            return if (item.isPaidByCustomer()) unpaidColor else paidColor
        }
    }

    private val swipeActionsCallback = object : PositionRules {
        // Both rules require listener.isSwipeable. This one also requires the item to carry a paid
        // mark, while isSelectableAt turns false for every row while an export is running.
        override fun isAllowedAt(position: Int): Boolean {
            return listener.isSwipeable(position) && listener.getItem(position).hasPaidMark()
        }

        override fun isSelectableAt(position: Int): Boolean {
            return listener.isSwipeable(position) && !exportDocumentViewModel.isExporting()
        }
    }

    private val paidColor = ContextCompat.getColor(context, R.color.quaneza_green)

    private val unpaidColor = ContextCompat.getColor(context, R.color.grey_40)

    private val paidDrawable = SwipeActionCallback.createTextDrawable(
            context,
            R.string.Documents_Marked_Paid_Prompt,
            R.style.TextAppearance_Quaneza_Title,
            R.attr.colorOnPrimary)

    private val unpaidDrawable = SwipeActionCallback.createTextDrawable(
            context,
            R.string.Documents_Marked_Unpaid_Prompt,
            R.style.TextAppearance_Quaneza_Title,
            R.attr.colorOnPrimary)

    /**
     * Both swipe directions are enabled. The style provider is not passed to the builder; it is
     * attached in init.
     */
    private val swipeActions = SwipeActionCallback.Builder(context)
            .setSwipeFlags(ItemTouchHelper.START or ItemTouchHelper.END)
            .setBackground(R.color.light_grey)
            .setHapticThreshold(R.dimen.swipe_actions_haptic_x_threshold)
            .setRightBackgroundColor(R.color.quaneza_green)
            .setRightIcon(R.drawable.ic_paid, R.dimen.swipe_actions_icon_min_size)
            .setRightLabel(R.string.Documents_Marked_Paid_Prompt, R.style.TextAppearance_Quaneza_Title, R.attr.colorOnPrimary)
            .setLeftBackgroundColor(R.color.dark)
            .setLeftIcon(R.drawable.ic_download, R.dimen.swipe_actions_icon_min_size)
            .setLeftLabel(R.string.Documents_Export, R.style.TextAppearance_Quaneza_Title, R.attr.colorOnPrimary)
            .setRightActionListener { onExportSwiped(it) }
            .setLeftActionListener { onPaidMarkSwiped(it) }
            .setCanSwipe(swipeActionsCallback)
            .build(listener)

    init {
        // By this point every color and drawable field above is initialized, so the provider can
        // be handed over safely.
        swipeActions.setStyleProviderLater(swipeCallback)
    }

    private fun onExportSwiped(position: Int) {
        exportDocument(position, listener.getItem(position))
    }

    private fun onPaidMarkSwiped(position: Int) {
        togglePaidMark(position, listener.getItem(position))
    }

    /**
     * Notifies the row as changed, then starts the export with the item's profile id, document id
     * and category id.
     */
    private fun exportDocument(position: Int, item: DocumentItem) {
        listener.notifyItemChanged(position)
        exportDocumentViewModel.startExport(item.profileId, item.id, item.categoryId)
    }

    /**
     * Items that are not DocumentWithPaidMark are ignored. The new mark is the inverse of the
     * current one: a paid item logs "unpaid" and passes false, an unpaid item logs "paid" and
     * passes true. The row is notified before the event and the request.
     */
    private fun togglePaidMark(position: Int, item: DocumentItem) {
        when (item) {
            is DocumentWithPaidMark -> {
                listener.notifyItemChanged(position)
                val action = if (!item.isPaidByCustomer()) "paid" else "unpaid"
                tracker.logEvent(DocumentMarkEvent(item.categoryId, action, "cellAction"))
                paidMarkViewModel.startMarkAsPaid(item.id, item.profileId, item.categoryId, !item.isPaidByCustomer())
            }
        }
    }

    fun attachTo(recyclerView: RecyclerView) {
        ItemTouchHelper(swipeActions).attachToRecyclerView(recyclerView)
    }

    /**
     * Returns early while hints are still pending, so repeated binds do not enqueue duplicates.
     * Otherwise it queues the export hint at 0 and the paid mark hint at 1, fetching each from the
     * analytics service, and lets the queue show them on the controller.
     */
    fun bind(controller: DocumentsController) {
        if (swipeActionsHelper.pendingCount != 0) return
        val exportHint = ServiceLocator2.provideAnalyticsService().getHint("document_swipe_action_export")
        val paidMarkHint = ServiceLocator2.provideAnalyticsService().getHint("document_swipe_action_paid_mark")
        swipeActionsHelper.enqueue(0, exportHint)
        swipeActionsHelper.enqueue(1, paidMarkHint)
        swipeActionsHelper.showIfNeeded(controller)
    }

    /**
     * Resetting the queue empties it, so the next bind enqueues both hints again.
     */
    fun close() {
        swipeActionsHelper.reset()
    }

    private companion object {
        const val VIEW_TYPE_DEFAULT = 0
        const val VIEW_TYPE_PAID = 1
    }
}
