/*
 * Shows the filter presenter's loaded state as closable chips and turns chip removals back into
 * presenter calls. attach stores the chip view, installs the deselect listener and subscribes to
 * the state stream, keeping only LoadedState. Each emission rebuilds the whole chip list: one chip
 * per selected category, then a date chip when the range is narrowed. detach drops the view and
 * disposes the subscription, and emissions that arrive while no view is held are skipped. A chip's
 * id decides what its removal does: the fixed date id resets the range, and any other id is passed
 * on as a category id.
 */
package de.quaneza.mobile.main.documents.filter

import android.content.Context
import de.quaneza.mobile.data.documents.filter.FilterDocumentPresenter
import de.quaneza.mobile.data.documents.filter.FilterDocumentPresenter.FilterCategoryModel
import de.quaneza.mobile.data.documents.filter.FilterDocumentPresenter.FilterDocumentViewState
import de.quaneza.mobile.data.util.logging.isSameMonth
import de.quaneza.mobile.widget.ChipItem
import de.quaneza.mobile.widget.ChipRecyclerView
import de.quaneza.mobile.widget.SelectionListener
import io.reactivex.disposables.Disposable
import java.util.Date

/**
 * Presenter of all interactions/rendering concerning the document filter chips.
 */
class DocumentFilterChipsPresenter(private val viewModel: FilterDocumentPresenter) {

    /**
     * Live state subscription created in attach and disposed in detach.
     */
    private var subscription: Disposable? = null

    /**
     * Null while detached; onFilterChanged takes its context from here and renders nothing without
     * it.
     */
    private var chipRecyclerView: ChipRecyclerView? = null

    /**
     * The fixed chip id tells the date chip apart from category chips, whose id is the
     * category id.
     */
    private fun dateRangeChip(context: Context, from: Date, until: Date): ChipItem {
        val label = DocumentFilters.formatDateRange(context, from, until)
        return ChipItem(text = label, isCloseEnabled = true, id = DATE_RANGE_CHIP_ID)
    }

    private fun categoryChip(context: Context, categoryModel: FilterCategoryModel): ChipItem {
        val label = DocumentFilters.getCategoryLabel(context, categoryModel.id)
        return ChipItem(text = label, isCloseEnabled = true, id = categoryModel.id)
    }

    private fun onFilterChanged(state: FilterDocumentViewState.LoadedState) {
        val context = chipRecyclerView?.context ?: return // skip if view is not attached
        val from = state.fromDate
        val until = state.untilDate

        val chipItems = mutableListOf<ChipItem>()

        // Category chips keep the list order and come before the date chip; map is used only for
        // its side effect of adding to chipItems.
        state.categoryList
            .filter { it.isSelected }
            .map { chipItems.add(categoryChip(context, it)) }

        // only display if the range actually differs from the complete list...
        if (!isSameMonth(from, state.minDate) || !isSameMonth(until, state.maxDate)) {
            // For example, from in the month of minDate and until in the month of maxDate gives no
            // date chip, while moving either bound by a month adds it.
            chipItems.add(dateRangeChip(context, from, until))
        }

        // Replaces the full chip set, so a deselected category disappears on the next emission.
        chipRecyclerView?.setItems(chipItems)
    }

    fun attach(chipRecyclerView: ChipRecyclerView) {
        this.chipRecyclerView = chipRecyclerView

        chipRecyclerView.setOnChipClickedListener(object : SelectionListener {
            override fun onSelected(item: ChipItem) {
                // NOP
            }

            // Removing a chip only asks the presenter for a change; the chips are redrawn from the
            // state it emits next.
            override fun onDeselected(item: ChipItem) {
                if (item.id == DATE_RANGE_CHIP_ID) {
                    viewModel.resetDateRange()
                } else {
                    // category id
                    viewModel.deselectCategory(item.id)
                }
            }
        })

        subscription =
            viewModel.observeState()
                .filter { it is FilterDocumentViewState.LoadedState }
                .cast(FilterDocumentViewState.LoadedState::class.java)
                .subscribe { onFilterChanged(it) }
    }

    fun detach() {
        chipRecyclerView = null

        subscription?.dispose()
    }

    private companion object {

        @Deprecated("no more predefined dates...")
        internal const val DATE_RANGE_CHIP_ID = "chip_id_date_range"
    }
}
