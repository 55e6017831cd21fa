/*
 * Lets the user pick document categories and a month range, and applies the choice through the
 * filter presenter. setViewModel subscribes to the presenter's state and wires the buttons. Each
 * LoadedState redraws the checkboxes and both date fields and resets the two DateRange holders.
 * Picking a month in one field moves the other field's limit, so from cannot pass until. Edits
 * stay local until accept, which sends every category row with its checkbox state plus both dates,
 * then ends the subscription; window detach and re-attach pause and resume a subscription only if
 * it is still live.
 */
package de.quaneza.mobile.main.documents.filter

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.annotation.ColorInt
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.DocumentFilterEvent
import de.quaneza.mobile.data.documents.filter.FilterDocumentPresenter
import de.quaneza.mobile.data.documents.filter.FilterDocumentPresenter.FilterCategoryModel
import de.quaneza.mobile.data.documents.filter.FilterDocumentPresenter.FilterDocumentViewState
import de.quaneza.mobile.data.util.logging.isSameMonth
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.support.ListViewBinder
import de.quaneza.mobile.dates.DateFormatter
import de.quaneza.mobile.dates.RelativeDateFormatter
import de.quaneza.mobile.deeplinks.util.getThemeColor
import de.quaneza.mobile.widget.TrackedBottomSheetDialog
import de.quaneza.mobile.widget.monthpicker.MonthYearPickerDialog
import io.reactivex.disposables.Disposable
import java.util.Calendar
import java.util.Date

/**
 * View of the filter options.
 */
class DocumentFilterView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Formats dates as short month and year in the language from the app's language settings.
     */
    private val dateFormatter: DateFormatter = RelativeDateFormatter.Factory.shortMonthYear(ServiceLocator2.provideLanguageSettings(context))

    private var viewModelSubscription: Disposable? = null

    private var presenter: FilterDocumentPresenter? = null

    /**
     * Set on window detach when a live subscription was dropped, so onAttachedToWindow knows to
     * subscribe again.
     */
    private var resubscribeOnAttach = false

    /**
     * Kept so that opening a picker first dismisses any picker that is already showing.
     */
    private var calendarDialog: TrackedBottomSheetDialog? = null

    /**
     * Both holders start at the current time for every value and are overwritten by the first
     * LoadedState.
     */
    private val fromRange = DateRange(currentValue = Calendar.getInstance().time, minLimit = Calendar.getInstance().time, maxLimit = Calendar.getInstance().time) // initial is current date..
    private val untilRange = DateRange(currentValue = Calendar.getInstance().time, minLimit = Calendar.getInstance().time, maxLimit = Calendar.getInstance().time) // initial is current date..

    @ColorInt
    private val primaryTextColor  = context.getThemeColor(android.R.attr.textColorPrimary)
    @ColorInt
    private val tertiaryTextColor = context.getThemeColor(android.R.attr.textColorTertiary)

    private val acceptButton : View
    private val resetButton  : View

    private val fromEditText    : EditText
    private val untilEditText   : EditText
    private val categoriesList  : LinearLayout

    private val categoryAdapter : CategoryChipAdapter

    /**
     * Setting from raises untilRange.minLimit to the new value, so the until picker cannot go
     * before it.
     */
    private fun updateFromField(date: Date) {
        fromRange.currentValue = date
        displayDate(fromEditText, date, isSameMonth(date, fromRange.minLimit))
        untilRange.minLimit = fromRange.currentValue
    }

    /**
     * Mirror of updateFromField: the new until value becomes fromRange.maxLimit.
     */
    private fun updateUntilField(date: Date) {
        untilRange.currentValue = date
        displayDate(untilEditText, date, isSameMonth(date, untilRange.maxLimit))
        fromRange.maxLimit = untilRange.currentValue
    }

    /**
     * date is passed to the dialog as its reset date; both callers pass the field's outer limit,
     * minLimit for from and maxLimit for until.
     */
    private fun showDatePicker(date: Date, range: DateRange, callback: (Calendar) -> Unit) {
        calendarDialog?.dismiss()

        val minDate = Calendar.getInstance()
        minDate.time = range.minLimit

        val maxDate = Calendar.getInstance()
        maxDate.time = range.maxLimit

        val current = Calendar.getInstance()
        current.time = range.currentValue

        val reset = Calendar.getInstance()
        reset.time = date

        val builder = MonthYearPickerDialog(minDate, maxDate, current, reset, context, MonthYearPickerDialog.OnDateSetListener { invokeDateCallback(callback, it) })
        calendarDialog = builder
        builder.show()
    }

    private fun invokeDateCallback(action: (Calendar) -> Unit, calendar: Calendar) = action.invoke(calendar)

    private fun displayDate(text: EditText, date: Date, isSame: Boolean) {
        text.setText(dateFormatter.format(date))
        text.setTextColor(if (isSame) tertiaryTextColor else primaryTextColor)
    }

    /**
     * States other than LoadedState are ignored. The limits are cross-linked: from may range from
     * minDate up to the current until, and until from the current from up to maxDate.
     */
    private fun onViewModelEvent(state: FilterDocumentViewState) {
        if (state is FilterDocumentViewState.LoadedState) {
            categoryAdapter.render(state.categoryList)

            displayDate(fromEditText, state.fromDate, isSameMonth(state.fromDate, state.minDate))
            displayDate(untilEditText, state.untilDate, isSameMonth(state.untilDate, state.maxDate))

            fromRange.minLimit = state.minDate
            fromRange.maxLimit = state.untilDate
            fromRange.currentValue = state.fromDate

            untilRange.minLimit = state.fromDate
            untilRange.maxLimit = state.maxDate
            untilRange.currentValue = state.untilDate
        }
    }

    private fun onFromClicked(@Suppress("UNUSED_PARAMETER") view: View) = showDatePicker(fromRange.minLimit, fromRange, { updateFromField( it.time) })
    private fun onUntilClicked(@Suppress("UNUSED_PARAMETER") view: View) = showDatePicker(untilRange.maxLimit, untilRange, { updateUntilField( it.time) })

    /**
     * Sends the checkbox state of every row, not only the checked ones, together with the dates
     * currently held in the two ranges.
     */
    private fun onAcceptClicked(viewModel: FilterDocumentPresenter, @Suppress("UNUSED_PARAMETER") view: View) {
        val checkedCategories = categoryAdapter.collectSelectedCategories()
        viewModel.applyFilters(checkedCategories, fromDate = fromRange.currentValue, untilDate = untilRange.currentValue)

        AnalyticsTracker.get(context).logEvent(DocumentFilterEvent(categoryList = checkedCategories))

        // Stops listening after applying, so a later window detach sees a disposed subscription
        // and no resubscribe happens on re-attach.
        viewModelSubscription?.dispose()
    }

    /**
     * Resets only the local inputs to the full range and unchecks every row; nothing reaches the
     * presenter until accept is pressed.
     */
    private fun onResetClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        categoryAdapter.clearSelection()
        updateFromField(fromRange.minLimit)
        updateUntilField(untilRange.maxLimit)
    }

    init {
        // The inflated layout must contain every id looked up below, since these fields are
        // non-null.
        FrameLayout.inflate(context, R.layout.document_filter_view, this)
        setBackgroundColor(context.getThemeColor(R.attr.colorSurface))

        acceptButton = findViewById(R.id.documentFilterAccept)
        resetButton  = findViewById(R.id.documentFilterReset)

        fromEditText    = findViewById(R.id.documentFilterFrom)
        untilEditText   = findViewById(R.id.documentFilterUntil)
        categoriesList  = findViewById(R.id.documentFilterCategoriesList)

        categoryAdapter = CategoryChipAdapter(categoriesList)
    }

    /**
     * Disposes any earlier subscription and rebinds all four click listeners to the new presenter;
     * until this is called, taps on the fields and buttons do nothing.
     */
    fun setViewModel(viewModel: FilterDocumentPresenter) {
        viewModelSubscription?.dispose()
        presenter = viewModel
        resubscribeOnAttach = false
        viewModelSubscription   = viewModel.observeState().subscribe( { onViewModelEvent(it) })
        fromEditText.setOnClickListener { onFromClicked(it) }
        untilEditText.setOnClickListener { onUntilClicked(it) }
        acceptButton.setOnClickListener { onAcceptClicked(viewModel, it) }
        resetButton.setOnClickListener { onResetClicked(it) }
    }

    /**
     * Records whether the subscription was still live before disposing it, so that one ended by
     * accept is not restarted.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        val subscription = viewModelSubscription
        resubscribeOnAttach = subscription != null && !subscription.isDisposed
        subscription?.dispose()
    }

    /**
     * Resumes the stream only after a detach that dropped a live subscription and only when a
     * presenter was set.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val viewModel = presenter
        if (resubscribeOnAttach && viewModel != null) {
            resubscribeOnAttach = false
            viewModelSubscription = viewModel.observeState().subscribe( { onViewModelEvent(it) })
        }
    }

    /**
     * Mutable holder of a field's chosen date and its allowed bounds; updated both from presenter
     * state and from picker results.
     */
    class DateRange(var currentValue: Date, var minLimit: Date, var maxLimit: Date)

    private class FilterCategoryViewHolder(itemView: View) {

        val checkBox: CheckBox = itemView.findViewById(R.id.filterCheckbox)

        fun bind(filterModel: FilterCategoryModel) {
            val context = checkBox.context

            checkBox.text = DocumentFilters.getCategoryLabel(context, filterModel.id)
            checkBox.isChecked = filterModel.isSelected
            checkBox.isEnabled = filterModel.isEnabled
            // Disabled rows are dimmed to half opacity; enabled rows stay fully opaque.
            checkBox.alpha = if (filterModel.isEnabled) 1f else 0.5f
        }
    }

    private class CategoryChipAdapter(linearLayout: LinearLayout) : ListViewBinder<FilterCategoryModel>(
        linearLayout
    ) {

        /**
         * The holder is stored as a tag under the checkbox id, where collectSelectedCategories and
         * clearSelection look it up.
         */
        override fun createItemView(inflater: LayoutInflater, parent: ViewGroup, model: FilterCategoryModel): View {
            val view = inflater.inflate(R.layout.document_filter_item, parent, false)

            val viewHolder = FilterCategoryViewHolder(view)
            viewHolder.bind(model)
            view.setTag(R.id.filterCheckbox, viewHolder)

            return view
        }

        /**
         * Child i is paired with items[i], so this relies on the rows matching the item list in
         * order and count. The id and isEnabled come from the item, while isSelected comes from
         * the checkbox.
         */
        fun collectSelectedCategories(): List<FilterCategoryModel> {
            // the range includes childCount; the missing child there is dropped by the null filter
            return (0..container.childCount)
                .map { it to container.getChildAt(it) }
                .filter { it.second != null }
                .map { it.first to (it.second.getTag(R.id.filterCheckbox) as FilterCategoryViewHolder) }
                .map { FilterCategoryModel(id = items[it.first].id, isSelected = it.second.checkBox.isChecked, isEnabled = items[it.first].isEnabled) }
        }

        /**
         * Only unchecks the checkboxes on screen; the item models keep their selection until the
         * next render.
         */
        fun clearSelection() {
            (0..container.childCount)
                .map { it to container.getChildAt(it) }
                .filter { it.second != null }
                .map { it.first to (it.second.getTag(R.id.filterCheckbox) as FilterCategoryViewHolder) }
                .forEach { it.second.checkBox.isChecked = false }
        }
    }
}
