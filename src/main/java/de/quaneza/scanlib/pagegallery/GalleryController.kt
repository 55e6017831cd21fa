/*
 * Runs the page gallery screen: pages from the ScanHandler pages subject fill a
 * GalleryRecyclerView through PageAdapter, while a RecommendationsPresenter feeds a second list
 * and enables or disables the submit menu item. onViewReady wires both lists, starts both
 * subscriptions and triggers the recommendation load. onDestroyView disposes the subscriptions,
 * dismisses any dialog and drops the adapter, so the next page emission builds a fresh one. On
 * each move, the drag callback edits the adapter's list, ScanHandler's page order and the
 * RecyclerView in a fixed order. While a delete dialog is open, the dialog field blocks page taps
 * and further delete requests.
 */
package de.quaneza.scanlib.pagegallery

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.Controller.RetainViewMode
import com.google.android.material.progressindicator.CircularProgressIndicator
import de.quaneza.data.common.CheckRecommendationUseCase
import de.quaneza.data.common.GetRecommendationsUseCase
import de.quaneza.data.common.UncheckRecommendationUseCase
import de.quaneza.scanlib.R
import de.quaneza.scanlib.ScanConfig
import de.quaneza.scanlib.ScanHandler
import de.quaneza.scanlib.ScanSource
import de.quaneza.scanlib.gallery.widget.GalleryRecyclerView
import de.quaneza.scanlib.imaging.BaseLayoutController
import de.quaneza.scanlib.imaging.DividerDecoration
import de.quaneza.scanlib.imaging.requireContext
import de.quaneza.scanlib.provider.ScanServices
import de.quaneza.scanlib.util.widget.bottombar.BottomBar
import de.quaneza.scanlib.util.widget.topbar.TopBar
import app.config.RecommendationsPresenter
import io.gallero.sdk.persistence.Page
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlin.math.max
import kotlin.math.min

internal class GalleryController(args: Bundle? = null) : BaseLayoutController(args, R.layout.Y),
    BottomBar.OnMenuItemClickListener, PageActionListener {

    /**
     * Kept so onDestroyView can dispose both streams and stop callbacks that dereference the view.
     */
    private var pagesSubscription: Disposable? = null
    private var recommendationsSubscription: Disposable? = null

    /**
     * Null until the first page emission and again after the view is destroyed, which is why
     * onMove and the submit click handle null.
     */
    private var pageAdapter: PageAdapter? = null
    private lateinit var recommendationAdapter: RecommendationAdapter
    /**
     * Non-null only while a delete dialog is showing; the dismiss listener clears it.
     */
    private var dialog: Dialog? = null

    /**
     * Built on first access, which is in onViewReady; all three use cases share one repository
     * instance.
     */
    private val recommendationsPresenter: RecommendationsPresenter by lazy {
        val repository = ScanServices.getRecommendationRepository()
        RecommendationsPresenter(
            GetRecommendationsUseCase(repository),
            CheckRecommendationUseCase(repository),
            UncheckRecommendationUseCase(repository)
        )
    }


    companion object {
        private val submitMenuItemId = R.id.p0
    }

    init {
        // Conductor keeps this view while the controller is detached instead of destroying it.
        retainViewMode = RetainViewMode.RETAIN_DETACH
    }

    private val reorderCallback = object : ItemTouchHelper.Callback() {
        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            // Refusing a drop onto the add cell keeps that cell at the last position.
            if (target is PageAdapter.AddPageHolder) return false
            val fromPos = viewHolder.adapterPosition
            val toPos = target.adapterPosition
            val adapter = pageAdapter ?: return false
            val pages = adapter.pages
            val handler = ScanHandler.get(requireContext())
            // The order matters: the adapter's list is edited in place first, then ScanHandler
            // gets the same move, then the RecyclerView is told. This keeps the positions of all
            // three equal.
            pages.add(toPos, pages.removeAt(fromPos))
            handler.movePage(fromPos, toPos)
            adapter.notifyItemMoved(fromPos, toPos)
            val minMoved = min(fromPos, toPos)
            val maxMoved = max(fromPos, toPos)
            // The second argument is a count, not an end index. Moving 1→3 gives (1, 3), rebinding
            // positions 1 to 3. Payload true makes PageAdapter rewrite only the page numbers, not
            // the images.
            adapter.notifyItemRangeChanged(minMoved, maxMoved - minMoved + 1, true)
            adapter.updatePages(pages)
            return true
        }

        override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
        ): Int {
            // The add cell gets no flags, so it cannot be dragged. Pages may be dragged in all
            // four directions, and no swipe directions are given.
            return if (viewHolder is PageAdapter.AddPageHolder)
                makeFlag(0, 0)
            else
                makeFlag(
                    ItemTouchHelper.ACTION_STATE_DRAG,
                    ItemTouchHelper.DOWN or ItemTouchHelper.UP or ItemTouchHelper.START or ItemTouchHelper.END
                )
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // Ignored.
        }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        presenter?.setScreenName(ScanSource.GALLERY)
        view.findViewById<TopBar>(R.id.f8)
            .setTitle(ScanConfig.documentMetadata.documentName)
    }

    override fun onViewReady(view: View) {
        val context = applicationContext ?: return
        val menu = view.findViewById<BottomBar>(R.id.V0)
        menu.setOnMenuItemClickListener(this)
        // A click toggles the recommendation. The presenter gets the new state, so a checked item
        // reports false.
        recommendationAdapter = RecommendationAdapter({ recommendationState ->
            if(recommendationState.isChecked) {
                recommendationsPresenter.uncheckRecommendation(recommendationState)
            } else {
                recommendationsPresenter.checkRecommendation(recommendationState)
            }
            presenter?.onRecommendation(recommendationState.type, !recommendationState.isChecked)
        })

        view.findViewById<RecyclerView>(R.id.R5).let {
            it.adapter = recommendationAdapter
            it.setHasFixedSize(false)
            it.addItemDecoration(
                DividerDecoration(
                    ResourcesCompat.getDrawable(context.resources, R.drawable.q1, context.theme)
                ) { position -> position != recommendationAdapter.itemCount - 1 })
        }

        view.findViewById<TopBar>(R.id.f8).actionButton.setOnClickListener {
            onActionButtonClicked(it)
        }

        // Show a loading progress bar.
        val progress = view.findViewById<CircularProgressIndicator>(R.id.N5)
        progress.isVisible = true
        // Start loading pages asynchronously.
        pagesSubscription = ScanHandler.get(context).getPagesSubject()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::onPagesLoaded, ::onLoadError)

        recommendationsSubscription = recommendationsPresenter.getStates().subscribe{
            onRecommendationsUpdated(it)
        }


        recommendationsPresenter.loadRecommendations()
    }

    private fun onActionButtonClicked(view: View) {
        presenter?.handleBack(isFromCancel = true)
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        // After disposal, no late emission can reach onPagesLoaded, which uses view!!.
        pagesSubscription?.dispose()
        recommendationsSubscription?.dispose()
        dialog?.dismiss()
        // Clearing this makes the next onPagesLoaded, against the new view, create a new adapter
        // and attach a new ItemTouchHelper.
        pageAdapter = null
    }

    /**
     * Runs for every emission, but only the first one after the view is created builds the
     * adapter.
     */
    private fun onPagesLoaded(pages: List<ScanHandler.PageWrapper>) {
        val mutPages = pages.toMutableList()
        val rv = view!!
        // Hide progress bar and bind the [RecyclerView]+[PageAdapter] to this UI element.
        if (pageAdapter == null) {
            val progress = rv.findViewById<CircularProgressIndicator>(R.id.N5)
            progress.isGone = true
            pageAdapter = PageAdapter(mutPages, this)
            val gallery = rv.findViewById<GalleryRecyclerView>(R.id.v5)
            gallery.adapter = pageAdapter
            ItemTouchHelper(reorderCallback).attachToRecyclerView(gallery)
            // mutPages.size is the add cell's position, because the adapter appends one cell; size
            // - 1 is the last page.
            gallery.scrollToAndHighlight(mutPages.size, mutPages.size - 1)
            presenter?.hideProgress()
        }

        // Update the page count text in the bottom bar.
        val title = activity?.getString(R.string.v, pages.size + 1) ?: ""
        rv.findViewById<BottomBar>(R.id.V0).setMenuTitle(0, title)
    }

    private fun onRecommendationsUpdated(state: RecommendationsPresenter.RecommendationState) {
        recommendationAdapter.setItems(state.list)
        view!!.findViewById<BottomBar>(R.id.V0)
            .setMenuItemEnabled(submitMenuItemId, state.canUpload)
    }

    private fun onLoadError(e: Throwable) {
        // Loading errors are ignored.
    }

    override fun onPageOpened(position: Int, page: Page) {
        // Taps are ignored while a delete dialog is open.
        if (dialog != null) return
        presenter?.onIdSelected(page.pageId)
    }

    override fun onPageDeleteRequested(position: Int, page: Page) {
        if (dialog != null) return
        val activity = activity ?: return
        dialog = ScanConfig.getDialogFactory()
            .setTitle(R.string.g)
            .setPositiveButton(R.string.e) { dialogInterface, which ->
                onPageDeleteConfirmed(position, activity, page, dialogInterface, which)
            }
            .setNegativeButton(R.string.c, null)
            .setOnDismissListener { onDialogDismissed(it) }
            .show()
    }

    /**
     * The adapter removes the cell before ScanHandler removes the page by id. If the position is
     * -1, removePage does nothing and only ScanHandler drops the page.
     */
    private fun onPageDeleteConfirmed(
        position: Int, activity: Activity, page: Page, dialog: DialogInterface, which: Int
    ) {
        pageAdapter?.removePage(position)
        ScanHandler.get(activity).removePage(page.pageId)
    }

    private fun onDialogDismissed(dialog: DialogInterface) {
        // Allow further dialogs.
        this.dialog = null
    }

    override fun onAddPageClicked() {
        presenter?.openCamera()
    }

    override fun isCameraActive() = false

    /**
     * Returning true marks the back press as handled here.
     */
    override fun handleBack(): Boolean {
        presenter?.handleBack(isFromCancel = true)
        return true
    }

    override fun onMenuItemClick(item: MenuItem) {
        when(item.itemId) {
            R.id.W -> presenter?.openCamera()
            // itemCount - 1 excludes the add cell, so 3 pages pass 3. Before the first emission
            // the adapter is null and 0 is sent.
            submitMenuItemId -> presenter?.onSizeChanged(

                pageAdapter?.let { it.itemCount - 1 } ?: 0,
                recommendationAdapter.itemCount
            )
        }
    }

}
