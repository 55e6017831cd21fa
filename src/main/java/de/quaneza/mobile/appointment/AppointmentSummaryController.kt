/*
 * Shows the summary step of a booking and sends the request that creates it. The view model comes
 * lazily from the navigator's BookingStateRegistry. bindView subscribes to its state stream and to
 * a throttled stream of edit requests. INITIAL binds five content streams into views. LOADING
 * locks the screen behind a progress bar, and SUCCESS or ERROR end the request. onViewCreated must
 * assign the lateinit views before any state arrives, and onDetachView drops every subscription,
 * which the next bindView subscribes again.
 */
package de.quaneza.mobile.appointment

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import de.quaneza.mobile.R
import de.quaneza.mobile.data.appointment.AppointmentSealedBase
import de.quaneza.mobile.data.appointment.AppointmentDraft
import de.quaneza.mobile.data.appointment.AppointmentNotice
import de.quaneza.mobile.data.appointment.AppointmentSummaryViewModel
import de.quaneza.mobile.data.appointment.ItemList
import de.quaneza.mobile.data.appointment.NestedItemEntry
import de.quaneza.mobile.data.appointment.SingleItem
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.deeplinks.util.hide
import de.quaneza.mobile.deeplinks.util.setVisible
import de.quaneza.mobile.deeplinks.util.show
import de.quaneza.mobile.widget.StatefulActionButton
import de.quaneza.mobile.dates.RelativeDateFormatter
import de.quaneza.mobile.dates.TodayYesterdayTexts
import de.quaneza.mobile.di.ServiceLocator2.provideLanguageSettings as getLocaleManager
import de.quaneza.mobile.support.BundleBuilder

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

class AppointmentSummaryController(args: Bundle? = null) : AppointmentBaseScreen(
    args,
    "booking_summary",
    R.layout.appointment_summary_controller
) {
    private companion object {
        @Deprecated("Remove with AppointmentViewModel")
        const val APPOINTMENT_DATA_KEY = "appointment_data"

        @Deprecated("Remove with old views.")
        const val THROTTLE_MS = 500L
    }

    /**
     * Stores the draft in the arguments bundle under APPOINTMENT_DATA_KEY and passes it to the
     * primary constructor.
     */
    constructor(appointmentData: AppointmentDraft) :
        this(BundleBuilder()
            .putSerializable(APPOINTMENT_DATA_KEY, appointmentData)
            .getBundle())

    /**
     * Resolved on first use, which is the observeState call in bindView, so lazyValue must be set
     * by then or the !! throws.
     */
    private val viewModel by lazy {
        lazyValue!!.getBookingRegistry().getPrimaryDoctorStep()
    }

    private lateinit var btMakeAppointment: View
    private lateinit var rvDateFields: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvProfileNameField: TextView
    private lateinit var tvDoctor: TextView
    private lateinit var tvDoctorFields: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvDateHeader: TextView
    private lateinit var tvReason: TextView
    private lateinit var tvReasonField: TextView
    private lateinit var tvDisclaimer: TextView
    private lateinit var separator2: View
    private lateinit var tvInfo: TextView
    private lateinit var tvInfoFields: TextView
    private lateinit var separator4: View

    private lateinit var datesAdapter: DateSlotAdapter

    /**
     * Lives from bindView to detach and holds the state and edit-throttle subscriptions.
     */
    private val disposables = CompositeDisposable()

    /**
     * Holds only the five content subscriptions, so bindContent can reset them without touching
     * the state stream.
     */
    private val contentDisposables = CompositeDisposable()

    /**
     * Edit requests, throttled in bindView.
     */
    private val throttlerEdit = PublishSubject.create<() -> Unit>()

    override fun getActionButton(): StatefulActionButton? =
        null

    override fun getTitle(context: Context): String? =
        context.getString(R.string.Appointment_Summary_Title)

    /**
     * While the progress bar is visible the back press is consumed, so the user cannot leave while
     * a request is running.
     */
    override fun handleBack(): Boolean {
        if (progressBar.visibility == View.VISIBLE) {
            return true
        }
        return super.handleBack()
    }

    override fun bindView(view: View) {
        super.bindView(view)

        observeState()

        // throttleFirst passes the first request and drops the rest for 500 ms. Taps at 0, 200 and
        // 600 ms run only the first and third.
        throttlerEdit.throttleFirst(500L, TimeUnit.MILLISECONDS)
            .subscribe { onThrottledRequest(it) }
            .addTo(disposables)
    }

    override fun onViewCreated(view: View, context: Context) {
        btMakeAppointment = view.findViewById(R.id.btMakeAppointment)
        rvDateFields = view.findViewById(R.id.rvDateFields)
        progressBar = view.findViewById(R.id.progressBar)
        tvProfileNameField = view.findViewById(R.id.tvProfileNameField)
        tvDoctor = view.findViewById(R.id.tvDoctor)
        tvDoctorFields = view.findViewById(R.id.tvDoctorFields)
        tvDate = view.findViewById(R.id.tvDate)
        tvDateHeader = view.findViewById(R.id.tvDateHeader)
        tvReason = view.findViewById(R.id.tvReason)
        tvReasonField = view.findViewById(R.id.tvReasonField)
        tvDisclaimer = view.findViewById(R.id.tvDisclaimer)
        separator2 = view.findViewById(R.id.separator2)
        tvInfo = view.findViewById(R.id.tvInfo)
        tvInfoFields = view.findViewById(R.id.tvInfoFields)
        separator4 = view.findViewById(R.id.separator4)

        btMakeAppointment.setOnClickListener(::onMakeAppointmentClick)

        val dateFormatter = RelativeDateFormatter.relativeDayWithDate(
            TodayYesterdayTexts(context),
            getLocaleManager(context)
        )
        // The adapter only lists the dates here and gets them from bindDates.
        datesAdapter = DateSlotAdapter(dateFormatter, useDatePicker = false)
        rvDateFields.adapter = datesAdapter
    }

    override fun onDetachView(view: View) {
        super.onDetachView(view)

        // Both sets are cleared rather than disposed, so they can take new subscriptions when the
        // view is bound again.
        disposables.clear()
        contentDisposables.clear()
    }

    /**
     * Makes appointment creation request.
     */
    private fun submitAppointment() {
        viewModel.load()
    }

    private fun observeState() {
        viewModel.getStateStream().subscribe { handleState(it) }
            .addTo(disposables)
    }

    private fun handleState(state: AppointmentSummaryViewModel.AppointmentState) {
        when (state.state) {
            AppointmentSummaryViewModel.LoadState.INITIAL -> {
                // Subscribes all five content streams. Every call replaces the previous content
                // subscriptions.
                bindContent()
            }
            AppointmentSummaryViewModel.LoadState.LOADING -> {
                // Disabling the button stops a second submission while the first runs.
                btMakeAppointment.isEnabled = false
                reload()
                progressBar.show()
            }
            AppointmentSummaryViewModel.LoadState.SUCCESS -> {
                // Transition to success screen.
                lazyValue?.showSuccess()
            }
            AppointmentSummaryViewModel.LoadState.ERROR -> {
                btMakeAppointment.isEnabled = true
                progressBar.hide()
                // This retry sends the request again, whereas retries from content errors rebind
                // the content through onRetryClick.
                showGeneralErrorMessage({ onErrorRetryClick(it) })
            }
        }
    }

    private fun observeProfileName() {
        viewModel.profileStream()
            .subscribe({ bindProfileName(it) }) { showGeneralErrorMessage(it) }
            .addTo(contentDisposables)
    }

    private fun observeDoctor() {
        viewModel.doctorResultStream()
            .subscribe({ bindDoctor(it) }) { showGeneralErrorMessage(it) }
            .addTo(contentDisposables)
    }

    private fun observeAppointmentDates() {
        viewModel.dateSelectionStream()
            .subscribe({ bindDates(it) }) { showGeneralErrorMessage(it) }
            .addTo(contentDisposables)
    }

    private fun observeReason() {
        // Failures of the reason and free-text streams are only logged, so the screen keeps
        // working without those sections.
        viewModel.reasonSummaryStream()
            .subscribe({ bindReason(it) }) { DebugLog.logException(it) }
            .addTo(contentDisposables)
    }

    private fun observeAdditionalInfo() {
        viewModel.freeTextStream()
            .subscribe({ bindAdditionalInfo(it) }) { DebugLog.logException(it) }
            .addTo(contentDisposables)
    }

    /**
     * Shows loading and binds all content.
     */
    private fun bindContent() {
        // Clearing first keeps each stream to one subscriber even when retries call this again.
        contentDisposables.clear()
        lazyValue?.showLoading()
        observeProfileName()
        observeDoctor()
        observeAppointmentDates()
        observeReason()
        observeAdditionalInfo()
    }

    private fun bindProfileName(name: String) {
        tvProfileNameField.text = name
    }

    private fun bindDates(data: AppointmentSealedBase) {
        // The listener is set again on every emission, so the latest click handler always wins.
        tvDate.setOnClickListener{ onDateClick(it) }

        // Show appropriate dates and entries
        when (data) {
            is SingleItem -> {
                tvDateHeader.show()
                tvDateHeader.setText(R.string.Appointment_Summary_Dates_Asap)
                datesAdapter.setDates(listOf(data.item))
            }
            is ItemList -> {
                tvDateHeader.hide()
                datesAdapter.setDates(data.items)
            }
            is NestedItemEntry -> {
                tvDateHeader.hide()
                datesAdapter.setDates(listOf(data.item))
            }
        }
    }

    private fun bindDoctor(data: AppointmentSummaryViewModel.DoctorResult) {
        // A blank free text counts as missing. Type "A" with free text " " shows just "A".
        val doctorFreeText =
            if (data.freeText.isNullOrBlank()) null else data.freeText

        // Type "A" with free text "B" shows "A / B".
        tvDoctor.text = listOfNotNull(data.type, doctorFreeText)
                .joinToString(" / ")
        // With no type and no free text the joined text is empty, so the fixed specific-doctor
        // title is shown instead.
        if (tvDoctor.text.isEmpty()) {
            tvDoctor.setText(R.string.Appointment_Summary_DoctorType_Specific_Title)
        }
        tvDoctorFields.text = data.desc.joinToString("\n")

        tvDoctor.setOnClickListener{ onDoctorClick(it) }
        tvDoctorFields.setOnClickListener{ onDoctorFieldsClick(it) }
    }

    private fun bindReason(data: AppointmentNotice) {
        // An empty label hides the reason title, its field and the separator together.
        val visibility = if (data.label.isNotEmpty()) View.VISIBLE else View.GONE
        tvReason.visibility = visibility
        tvReasonField.visibility = visibility
        separator2.visibility = visibility

        // Label "L" with free text "F" shows "L" and "F" on two lines. A blank free text shows the
        // label alone.
        tvReasonField.text = if (data.freeText.isNullOrBlank()) data.label
                else data.label + "\n" + data.freeText
        tvReason.setOnClickListener{ onReasonClick(it) }
        tvDisclaimer.setVisible(data.isDisclaimerShown)
    }

    private fun bindAdditionalInfo(data: String) {
        // An empty string hides the info title, its field and the separator. The click listener
        // stays set either way.
        val visibility = if (data.isNotEmpty()) View.VISIBLE else View.GONE
        tvInfo.setOnClickListener{ onInfoClick(it) }
        tvInfo.visibility = visibility
        tvInfoFields.visibility = visibility
        separator4.visibility = visibility
        tvInfoFields.text = data
    }

    private fun onMakeAppointmentClick(v: View) {
        submitAppointment()
    }

    /**
     * Logs the error, which may be null when called without one. The retry rebinds all content
     * rather than resubmitting.
     */
    private fun showGeneralErrorMessage(e: Throwable? = null) {
        DebugLog.logException(e)
        showGeneralErrorMessage({ onRetryClick(it) })
    }

    private fun onErrorRetryClick(v: View) {
        submitAppointment()
    }

    private fun onRetryClick(v: View) {
        bindContent()
    }

    private fun onThrottledRequest(request: () -> Unit) {
        // The throttle has already let this request through, so a tap dropped here still starts a
        // 500 ms window that can block a tap just after loading ends.
        if (progressBar.visibility == View.VISIBLE) {
            // Ignore requests while loading.
            return
        }
        request()
    }

    private fun onDateClick(v: View) {
        // Every edit click goes through throttlerEdit, so rapid taps on different fields share one
        // 500 ms window.
        throttlerEdit.onNext { openDateScreen() }
    }

    private fun onDoctorFieldsClick(v: View) {
        throttlerEdit.onNext { openDoctorScreen() }
    }

    private fun onDoctorClick(v: View) {
        throttlerEdit.onNext { openDoctorScreen() }
    }

    private fun onInfoClick(v: View) {
        throttlerEdit.onNext { openInfoScreen() }
    }

    private fun onReasonClick(v: View) {
        throttlerEdit.onNext { openReasonScreen() }
    }

    /**
     * This one is public, unlike the other open methods, and calls the navigator directly with no
     * throttle or loading check.
     */
    fun openDoctorScreen() {
        lazyValue?.openDoctorScreen()
    }

    private fun openDateScreen() {
        lazyValue?.openDateScreen()
    }

    private fun openReasonScreen() {
        lazyValue?.openReasonScreen()
    }

    private fun openInfoScreen() {
        lazyValue?.openInfoScreen()
    }
}
