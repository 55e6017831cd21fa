/*
 * Shows the detail screen for one health checkup, whose id travels in the controller's arguments
 * and is handed to the view model factory. onViewCreated binds the views and subscribes to the
 * view model's state and transition streams, and only then asks it to load. Each state shows or
 * hides the error, the progress indicator and the add button, and fills the screen from a loaded
 * checkup. Button taps only call the view model; booking, chat, the regulated fees screen and the
 * date picker are opened from handleEvent. The subscriptions are cleared in onDestroyView, and any
 * open delete dialog or date picker is dismissed on detach.
 */
package de.quaneza.mobile.healthcheckups

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.DateValidatorPointBackward
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.progressindicator.CircularProgressIndicator
import de.quaneza.mobile.BaseActivity
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.CheckupMakeAppointmentEvent
import de.quaneza.mobile.analytics.events.CheckupRegulatedFeesSelectedEvent
import de.quaneza.mobile.data.healthcheckups.HealthCheckup
import de.quaneza.mobile.data.healthcheckups.HealthCheckupViewModel
import de.quaneza.mobile.data.healthcheckups.PerformedCheckup
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.data.util.logging.isInFuture
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.di.ServiceLocator3
import de.quaneza.mobile.main.TitledLayoutController
import de.quaneza.mobile.support.AlertDialogBuilder
import de.quaneza.mobile.support.BundleBuilder
import de.quaneza.mobile.support.Navigator
import de.quaneza.mobile.support.SectionedAdapter
import de.quaneza.mobile.support.SlideTransition
import de.quaneza.mobile.dates.DateFormatter
import de.quaneza.mobile.dates.RelativeDateFormatter
import de.quaneza.mobile.support.load
import de.quaneza.mobile.deeplinks.util.controllerContext
import de.quaneza.mobile.deeplinks.util.hide
import de.quaneza.mobile.deeplinks.util.inflateItem
import de.quaneza.mobile.deeplinks.util.setVisible
import de.quaneza.mobile.deeplinks.util.show
import de.quaneza.mobile.deeplinks.util.viewModelFor
import de.quaneza.mobile.widget.DividerItemDecoration
import de.quaneza.mobile.widget.InfoItemLayout
import de.quaneza.mobile.widget.MessageView
import java.util.Calendar
import io.reactivex.disposables.CompositeDisposable

/**
 * Two constructors lead here: Conductor recreates the controller through the Bundle one, and app
 * code uses the checkupId one, which builds the same Bundle.
 */
class CheckupDetailController(args: Bundle? = null) :
    TitledLayoutController(args, R.layout.health_checkups_detail_controller) {
    override val trackingName = "checkup_detail"

    /**
     * Holds both stream subscriptions. It is cleared, not disposed, so a view recreated later can
     * add new subscriptions to it in onViewCreated.
     */
    private var disposables = CompositeDisposable()

    /**
     * Created lazily from the CHECKUP_ARG string in args; the !! throws NullPointerException when
     * the controller was built without that argument.
     */
    private val viewModel: HealthCheckupViewModel by viewModelFor {
        ServiceLocator3.checkupDetailViewModelFactory(
            this,
            this.args.getString(CHECKUP_ARG)!!
        )
    }

    private val scrollChangeListener = NestedScrollView.OnScrollChangeListener(::onScrollChanged)

    private lateinit var toolbarTitle: TextView
    private lateinit var hcScrollContainer: NestedScrollView

    private lateinit var hcIcon: ImageView
    private lateinit var hcIconDone: ImageView
    private lateinit var hcTitle: TextView
    private lateinit var eligibilityInfo: TextView
    private lateinit var recommendedContainer: View
    private lateinit var recommendedValue: TextView
    private lateinit var recommendedDivider: View
    private lateinit var lastCheckupValue: TextView
    private lateinit var infoGeneral: InfoItemLayout
    private lateinit var infoAction: InfoItemLayout
    private lateinit var infoResult: InfoItemLayout
    private lateinit var infoRefund: InfoItemLayout
    private lateinit var lastCheckupsContainer: ViewGroup
    private lateinit var lastCheckupsList: RecyclerView
    private lateinit var addLastCheckups: Button
    private lateinit var bookAppointment: Button
    private lateinit var checkupDetailError: MessageView
    private lateinit var hcProgress: CircularProgressIndicator

    private lateinit var performedAdapter: CheckupAdapter

    /**
     * Replaced on each showDatePicker call. It is kept so that onActivityPaused and onDetach can
     * dismiss the picker currently showing.
     */
    private var datePicker: MaterialDatePicker<Long>? = null

    private var deleteDialog: AlertDialog? = null

    private lateinit var dateFormatter: DateFormatter

    /**
     * Dismisses any open picker before the activity pauses, so it does not stay on screen over a
     * paused host.
     */
    override fun onActivityPaused(activity: Activity) {
        datePicker?.dismiss()
        super.onActivityPaused(activity)
    }

    override fun onViewCreated(view: View, context: Context) {
        hcScrollContainer = view.findViewById(R.id.hcScrollContainer)
        hcIcon = view.findViewById(R.id.hcIcon)
        hcIconDone = view.findViewById(R.id.hcIconDone)
        hcTitle = view.findViewById(R.id.hcTitle)
        eligibilityInfo = view.findViewById(R.id.hcEligibilityInfo)
        lastCheckupsContainer = view.findViewById(R.id.hcLastCheckupsContainer)
        infoGeneral = view.findViewById(R.id.infoGeneral)
        infoAction = view.findViewById(R.id.infoAction)
        infoResult = view.findViewById(R.id.infoResult)
        infoRefund = view.findViewById(R.id.infoRefund)
        lastCheckupsList = view.findViewById(R.id.hcLastCheckupsList)
        checkupDetailError = view.findViewById(R.id.checkupDetailError)
        hcProgress = view.findViewById(R.id.hcProgress)
        recommendedContainer = view.findViewById(R.id.hcRecommendedContainer)
        recommendedDivider = view.findViewById(R.id.hcRecommendedDivider)
        bookAppointment = view.findViewById(R.id.hcRecommendedAction)
        addLastCheckups = view.findViewById(R.id.hcLastCheckupAdd)
        recommendedValue = view.findViewById(R.id.hcRecommendedDate)
        lastCheckupValue = view.findViewById(R.id.hcLastCheckupDate)

        // The detail title view goes into the owner screen's toolbar and starts hidden;
        // onScrollChanged shows it once the in-page title scrolls away.
        val toolbar = getOwnerScreen()?.getToolbar()
        val toolbarView = LayoutInflater.from(controllerContext)
            .inflate(R.layout.toolbar_detail_title, toolbar, false)
        toolbar?.setTitle(toolbarView)
        toolbarTitle = toolbarView.findViewById(R.id.toolbarDetailTitle)
        toolbarTitle.hide()

        hcScrollContainer.setOnScrollChangeListener(scrollChangeListener)

        bookAppointment.setOnClickListener(::onBookAppointmentClick)
        addLastCheckups.setOnClickListener(::onAddLastCheckupsClick)

        // Delete taps on a row come back through this callback, so the confirmation dialog belongs
        // to the controller and not to the adapter.
        performedAdapter = CheckupAdapter(context) {
            showDeleteDialog(it)
        }
        lastCheckupsList.adapter = performedAdapter

        val decoration = DividerItemDecoration(
            ContextCompat.getDrawable(context, R.drawable.ic_list_divider),
            action = { position ->
                // no divider directly below a section header
                performedAdapter.getItemViewType(position - 1) != -832567834
            }
        )
        lastCheckupsList.addItemDecoration(decoration)

        dateFormatter = RelativeDateFormatter.dayShortMonthYear(ServiceLocator2.provideLanguageSettings(context))

        // Both streams are subscribed before loadCheckup runs, so the handlers are attached before
        // loading starts.
        observeState()
        observeEvents()
        viewModel.loadCheckup()
    }

    private fun observeState() {
        // Collected into disposables, which onDestroyView clears together with the event subscription.
        viewModel.stateStream
            .subscribe(::handleDetailState)
            .addTo(disposables)
    }

    /**
     * Every state resets the error, progress and add-button views. Only Loaded rebinds the
     * content, so in Loading or Error states the last bound checkup stays on screen.
     */
    private fun handleDetailState(state: HealthCheckupViewModel.ViewState) {
        if (state is HealthCheckupViewModel.ViewState.Error) {
            checkupDetailError.showMessageRes(R.string.App_Error)
        } else {
            checkupDetailError.collapse()
        }

        hcProgress.setVisible(state is HealthCheckupViewModel.ViewState.Loading)
        addLastCheckups.setVisible(state.allowAddCheckup)
        if (state is HealthCheckupViewModel.ViewState.Loaded) {
            bindCheckup(state.checkup)
        }
    }

    private fun observeEvents() {
        viewModel.transitionStream
            .subscribe(::handleEvent)
            .addTo(disposables)
    }

    /**
     * Each view model action that leads to navigation ends up here; the button handlers below do
     * no navigation themselves.
     */
    private fun handleEvent(event: HealthCheckupViewModel.Transition) {
        when (event) {
            is HealthCheckupViewModel.Transition.NavigateToBooking -> {
                // The booking event is logged before the booking screen opens, with the checkup id
                // taken from the transition.
                AnalyticsTracker.getInstance(activity).logEvent(CheckupMakeAppointmentEvent(event.checkupId))
                Navigator.openBooking(
                    activity,
                    event.profileId,
                    event.appointmentBookingInfo
                )
            }
            is HealthCheckupViewModel.Transition.ShowUnavailable -> {
                // Uses the title view's context both to format the chat message, which includes
                // the checkup name, and to open the chat.
                hcTitle.context.apply {
                    Navigator.openChat(
                        this,
                        getString(R.string.HealthCheckup_ChatMessage, event.checkupName)
                    )
                }
            }
            is HealthCheckupViewModel.Transition.ShowDeleteConfirmation -> {
                AnalyticsTracker.getInstance(activity).logEvent(CheckupRegulatedFeesSelectedEvent(event.id))
                // The regulated fees controller targets this controller's parent, not this
                // controller. It slides in when pushed and slides out when popped.
                val regulatedFeesController = RegulatedFeesController(event.id, event.name).apply {
                    setTargetController(this@CheckupDetailController.getParentController())
                }
                router.pushController(
                    RouterTransaction.with(regulatedFeesController)
                        .pushChangeHandler(SlideTransition())
                        .popChangeHandler(SlideTransition())
                )
            }

            is HealthCheckupViewModel.Transition.CloseScreen -> {
                // In this branch the screen stays open and a date picker is shown; a confirmed
                // date is then passed to addCheckupAt.
                showDatePicker()
            }
        }
    }

    private fun showDeleteDialog(checkup: PerformedCheckup) {
        // Any open dialog is dismissed first, so at most one delete dialog is shown. The field
        // also always points at the dialog that onDetach has to dismiss.
        deleteDialog?.dismiss()
        // A confirmed tap calls deleteCheckup on the view model. Cancel has no listener, so it
        // only closes the dialog.
        deleteDialog = AlertDialogBuilder(controllerContext!!).apply {
            setMessage(R.string.Checkups_Detail_PreviousCheckups_Delete_Message)
            setNegativeButton(R.string.App_Cancel, null)
            setPositiveButton(R.string.App_Continue) { _, _ ->
                viewModel.deleteCheckup(checkup)
            }
        }.show()
    }

    /**
     * Only asks the view model; what follows arrives as a transition in handleEvent.
     */
    private fun onBookAppointmentClick(view: View) {
        viewModel.checkAvailability()
    }

    /**
     * Calls closeScreen on the view model. The date picker for adding a performed checkup opens
     * when the CloseScreen transition comes back.
     */
    private fun onAddLastCheckupsClick(view: View) {
        viewModel.closeScreen()
    }

    // shows the toolbar title once the checkup title has scrolled out of view
    private fun onScrollChanged(
        scrollView: NestedScrollView,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int
    ) {
        val bounds = Rect()
        hcScrollContainer.getHitRect(bounds)
        // getLocalVisibleRect returns false when no part of the title lies on screen, and only
        // then is the toolbar title shown. If hcTitle is INVISIBLE or GONE, the toolbar title
        // stays hidden whatever the scroll position.
        if (hcTitle.visibility == View.VISIBLE && !hcTitle.getLocalVisibleRect(bounds)) {
            toolbarTitle.show()
        } else {
            toolbarTitle.hide()
        }
    }

    private fun showDatePicker() {
        // Each call builds a new picker that allows dates from exactly DATE_PICKER_YEARS_BACK
        // years ago up to today. A point-backward validator set to now also disables every future
        // day. For example, the first selectable day is the same calendar day twenty years before
        // today.
        datePicker = MaterialDatePicker.Builder.datePicker()
            .setCalendarConstraints(
                CalendarConstraints.Builder()
                    .setStart(Calendar.getInstance().apply {
                        add(Calendar.YEAR, DATE_PICKER_YEARS_BACK)
                    }.timeInMillis)
                    .setEnd(Calendar.getInstance().timeInMillis)
                    .setValidator(DateValidatorPointBackward.now())
                    .build()
            )
            .build()
            .apply {
                // The positive button passes the selected day as epoch milliseconds on to
                // onDateSelected.
                addOnPositiveButtonClickListener(::onDateSelected)
                // Requires the hosting activity to be a BaseActivity; any other host throws
                // ClassCastException here. (Inside apply, a bare activity is the picker's own, null until shown.)
                show((this@CheckupDetailController.activity as BaseActivity).supportFragmentManager, null)
            }
    }

    /**
     * Forwards the picked date unchanged to the view model as epoch milliseconds.
     */
    private fun onDateSelected(newDate: Long) {
        viewModel.addCheckupAt(newDate)
    }

    private fun bindCheckup(checkup: HealthCheckup) {
        hcIcon.load(checkup.iconUrl)
        hcIconDone.setVisible(checkup.isDone)
        hcTitle.text = checkup.name
        toolbarTitle.text = checkup.name
        bookAppointment.isEnabled = checkup.isAvailable

        // Inserts the recurrence frequency and the formatted start-age text into the
        // recommendation label, joined by a single space.
        eligibilityInfo.text = eligibilityInfo.context.getString(
            R.string.Checkups_Detail_Recommended_Label,
            "${checkup.recurrenceFrequency} ${eligibilityInfo.context.getString(
                R.string.Checkups_Detail_Age_Value,
                checkup.startAge
            )}"
        )
        // A future next date is formatted. A date that is today or already past shows the
        // available-today text instead. With no next date at all, the recommended row and its
        // divider are hidden.
        checkup.nextCheckup?.apply {
            if (isInFuture()) {
                recommendedValue.text = dateFormatter.format(this)
            } else {
                recommendedValue.setText(R.string.Checkups_Detail_Available_Today)
            }
            recommendedValue.isEnabled = true
            recommendedContainer.show()
            recommendedDivider.show()
        } ?: run {
            recommendedContainer.hide()
            recommendedDivider.hide()
        }
        // With no last checkup, a placeholder text is shown and the value is disabled, which sets
        // it apart from a real date.
        checkup.lastCheckup?.apply {
            lastCheckupValue.text = dateFormatter.format(this)
            lastCheckupValue.isEnabled = true
        } ?: run {
            lastCheckupValue.text = controllerContext!!.getString(R.string.Checkups_Detail_LastCheckup_Empty)
            lastCheckupValue.isEnabled = false
        }

        infoGeneral.setDescription(checkup.generalInfo)
        infoAction.setDescription(checkup.actionsInfo)
        infoResult.setDescription(checkup.resultsInfo)
        infoRefund.setDescription(checkup.refundInfo)
        // The regulated fees button is added only when the checkup has regulated fees; its tap
        // goes through onRegulatedFeesClick.
        if (checkup.hasRegulatedCheckupFees) {
            infoRefund.setButton(R.string.HealthCheckup_RegulatedFees, ::onRegulatedFeesClick)
        }

        // The performed-checkups section is hidden when the list is empty. Item decorations are
        // invalidated before the new items are set, so dividers are measured again for the changed
        // rows.
        lastCheckupsContainer.setVisible(checkup.getPerformedCheckups().isEmpty().not())
        lastCheckupsList.invalidateItemDecorations()
        performedAdapter.setItems(checkup.getPerformedCheckups())
    }

    /**
     * Calls requestDeleteConfirmation on the view model. The regulated fees screen is pushed from
     * the ShowDeleteConfirmation branch in handleEvent.
     */
    private fun onRegulatedFeesClick(view: View) {
        viewModel.requestDeleteConfirmation()
    }

    /**
     * Clearing disposes of both stream subscriptions, so no state or transition reaches views that
     * no longer exist.
     */
    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        disposables.clear()
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
        deleteDialog?.dismiss()
        // dismissAllowingStateLoss avoids the IllegalStateException that a plain dismiss can throw
        // after the activity has saved its state.
        datePicker?.dismissAllowingStateLoss()
    }

    /**
     * Lists the performed checkups under a header and reports delete taps through onDeleteAction.
     * Its date formatter is built from the same language settings as the controller's.
     */
    private class CheckupAdapter(
        private val context: Context,
        private val onDeleteAction: (PerformedCheckup) -> Unit
    ) : SectionedAdapter<PerformedCheckup, CheckupViewHolder>() {
        private val dateFormatter =
            RelativeDateFormatter.dayShortMonthYear(ServiceLocator2.provideLanguageSettings(context))

        override fun getHeaderLayoutRes() = R.layout.health_checkups_performed_item_header

        /**
         * Returns the same string for every item, so all performed checkups fall into one section
         * under one header.
         */
        override fun getSectionKey(item: PerformedCheckup): String =
            context.getString(R.string.Checkups_Detail_PreviousCheckups_Title)

        /**
         * The stable id is the Int hash of the item id widened to Long, so it always lies within
         * Int range.
         */
        override fun getItemStableId(item: PerformedCheckup): Long = item.id.hashCode().toLong()

        /**
         * The click listener is set on every bind and captures the current item, so a recycled
         * holder always deletes the row it now shows.
         */
        override fun bindItem(holder: CheckupViewHolder, item: PerformedCheckup) {
            holder.bind(item, dateFormatter)
            holder.deleteButton.setOnClickListener { onDeleteAction(item) }
        }

        override fun createItemViewHolder(parent: ViewGroup, type: Int): CheckupViewHolder =
            CheckupViewHolder(inflateItem(parent, R.layout.health_checkups_performed_item))
    }

    /**
     * Looks up its views once at creation; bind then only sets the formatted date.
     */
    private class CheckupViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val dateText: TextView = view.findViewById(R.id.performedCheckupDate)
        val deleteButton: View = view.findViewById(R.id.performedCheckupDelete)

        fun bind(performedCheckup: PerformedCheckup, dateFormatter: DateFormatter) {
            dateText.text = dateFormatter.format(performedCheckup.date)
        }
    }

    /**
     * Stores the checkup id under CHECKUP_ARG, the key the view model factory reads back through
     * getString.
     */
    constructor(checkupId: String) : this(
        BundleBuilder()
            .putSerializable(CHECKUP_ARG, checkupId)
            .getBundle()
    )

    private companion object {
        const val CHECKUP_ARG = "checkup"

        // The value is negative because showDatePicker adds it to the current year to move the
        // picker's start back in time.
        const val DATE_PICKER_YEARS_BACK = -20
    }
}
