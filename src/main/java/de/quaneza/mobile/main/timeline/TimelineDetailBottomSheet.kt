/*
 * Shows one timeline event in a bottom sheet, filling its views from an event view model and
 * listing the event's documents through a document list view model. onViewCreated looks up every
 * view and builds the date and time formatters, then observeViewModels subscribes to both state
 * streams. Each successful event state fills the header, the contact menu and the medication,
 * treatment and diagnosis sections. It then asks the document model to load the event's document
 * ids, and reloads them whenever unread changes are reported. Both streams set the progress
 * container's visibility, so whichever emitted last decides it.
 */
package de.quaneza.mobile.main.timeline

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.ActionMenuView
import de.quaneza.mobile.R
import de.quaneza.mobile.data.common.Contact
import de.quaneza.mobile.data.documents.DocumentItem
import de.quaneza.mobile.data.documents.DocumentListViewModel
import de.quaneza.mobile.data.timeline.AddressFormatter
import de.quaneza.mobile.data.timeline.EventViewModel
import de.quaneza.mobile.data.timeline.TimelineEvent
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.data.util.logging.isInFuture
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.main.documents.DocumentListAdapter
import de.quaneza.mobile.main.documents.DocumentPreviewActivity
import de.quaneza.mobile.support.Navigator
import de.quaneza.mobile.dates.DateFormatter
import de.quaneza.mobile.dates.RelativeDateFormatter
import de.quaneza.mobile.dates.TodayYesterdayTexts
import de.quaneza.mobile.deeplinks.util.hide
import de.quaneza.mobile.deeplinks.util.setVisible
import de.quaneza.mobile.deeplinks.util.show
import de.quaneza.mobile.widget.LazyValueFragment
import io.reactivex.disposables.Disposable

/**
 * Timeline event bottom sheet.
 */
class TimelineDetailBottomSheet(args: Bundle? = null) :
    LazyValueFragment<TimelineDetailController>(args, R.layout.timeline_detail_bottom_sheet),
    DocumentListAdapter.DocumentClickListener {

    override val trackingName: String?
        get() = title

    // region Views

    private var title: String? = null

    private lateinit var eventProgressContainer: ViewGroup
    private lateinit var eventErrorContainer: ViewGroup

    private lateinit var eventTitle: TextView
    private lateinit var eventDesc: TextView
    private lateinit var eventItems: TimelineItemList

    private lateinit var eventMedsHeader: TextView
    private lateinit var eventMedsList: MedicationList

    private lateinit var eventTreatHeader: TextView
    private lateinit var eventTreatList: TreatmentList

    private lateinit var eventDiagnoseHeader: TextView
    private lateinit var eventDiagnoseList: DiagnosesList

    private lateinit var eventDocsHeader: TextView
    private lateinit var eventDocList: DocumentList

    private lateinit var eventMore: ActionMenuView

    // endregion

    // region Properties

    private lateinit var dateFormat: DateFormatter
    private lateinit var timeFormat: DateFormatter

    /**
     * Holds the unread-changes subscription, which is not in destroyViewDisposables; it is
     * replaced on each successful event state and disposed in onDestroyView.
     */
    private var subscription: Disposable? = null

    // endregion

    // Fragment

    override fun onViewCreated(view: View, context: Context) {
        super.onViewCreated(view, context)

        val errorRetry: Button = view.findViewById(R.id.eventErrorRetry)
        eventProgressContainer = view.findViewById(R.id.eventProgressContainer)
        eventErrorContainer = view.findViewById(R.id.eventErrorContainer)

        eventTitle = view.findViewById(R.id.eventTitle)
        eventDesc = view.findViewById(R.id.eventDesc)
        eventItems = view.findViewById(R.id.eventItems)

        eventMedsHeader = view.findViewById(R.id.eventMedsHeader)
        eventMedsList = view.findViewById(R.id.eventMedsList)

        eventTreatHeader = view.findViewById(R.id.eventTreatHeader)
        eventTreatList = view.findViewById(R.id.eventTreatList)

        eventDiagnoseHeader = view.findViewById(R.id.eventDiagnoseHeader)
        eventDiagnoseList = view.findViewById(R.id.eventDiagnoseList)

        eventDocsHeader = view.findViewById(R.id.eventDocsHeader)
        eventDocList = view.findViewById(R.id.eventDocList)

        eventMore = view.findViewById(R.id.eventMore)

        // The formatters must be assigned before observeViewModels runs, because buildEventItems
        // reads dateFormat and timeFormat while binding a successful state.
        val dateFormatFactory = RelativeDateFormatter
        val dateFormatTexts = TodayYesterdayTexts(context)
        dateFormat = dateFormatFactory.relativeDayWithDate(dateFormatTexts, ServiceLocator2.provideLanguageSettings(context))
        timeFormat = dateFormatFactory.time(context, ServiceLocator2.provideLanguageSettings(context))

        // The document list reports clicks back to onDocumentClick, and the retry button asks the
        // event model to load again.
        eventDocList.setOnDocumentClickListener(this)
        errorRetry.setOnClickListener(this::onRetryClick)

        // Called last, after every lateinit view is assigned: if a stream emits as soon as it is
        // subscribed, binding runs at once and touches those views.
        observeViewModels()
    }

    override fun onDestroyView(view: View) {
        // Disposes the unread-changes subscription before the base class tears down the view, so
        // no reload is triggered for a destroyed view.
        subscription?.dispose()
        super.onDestroyView(view)
    }

    // DocumentClickListener

    override fun onDocumentClick(document: DocumentItem, img: Bitmap?, filterDocumentsIdList: List<String>) {
        // Passes a fresh ArrayList copy of the filter ids along with the clicked document.
        DocumentPreviewActivity.start(activity, document, ArrayList(filterDocumentsIdList))
    }

    // region Callbacks

    fun observeViewModels() {
        // Subscribes only when both view models are present; if either is null, nothing is bound
        // and the layout keeps its initial state.
        lazyValue?.eventViewModel?.let { eventViewModel ->
            lazyValue?.documentsViewModel?.let { docViewModel ->
                eventViewModel.getState()
                    .subscribe {
                        bindEventState(docViewModel, it)
                    }
                    .addTo(destroyViewDisposables)

                docViewModel.stateStream
                    .subscribe { bindDocumentState(it) }
                    .addTo(destroyViewDisposables)
            }
        }
    }

    private fun bindEventState(docViewModel: DocumentListViewModel,
                               state: EventViewModel.StateResult) {
        // The progress container shows only for LOADING and the error container only for ERROR, so
        // a SUCCESS state hides both.
        eventProgressContainer.setVisible(state.state == EventViewModel.State.LOADING)
        eventErrorContainer.setVisible(state.state == EventViewModel.State.ERROR)

        when (state.state) {
            EventViewModel.State.SUCCESS -> {
                // A SUCCESS state with a null event only clears the progress and error containers.
                state.event?.let { event ->
                    bindHeader(event)

                    bindContactMenu(event)

                    bindMedications(event)
                    bindTreatments(event)
                    bindDiagnoses(event)

                    // Show documents of event
                    val documentIds = event.documents.map { it.id }
                    // For an event with documents a and b, this loads [a, b], and each later
                    // unread-change emission loads [a, b] again.
                    docViewModel.loadDocuments(documentIds)

                    // The previous subscription is disposed first, so only one listener exists and
                    // it reloads the newest event's ids.
                    subscription?.dispose()
                    subscription = docViewModel.observeUnreadChanges()
                        .subscribe { docViewModel.loadDocuments(documentIds) }
                }
            }
            // Hides the content sections, but eventItems and the contact menu keep whatever they
            // last showed.
            EventViewModel.State.ERROR -> {
                eventTitle.hide()
                eventDesc.hide()

                eventMedsHeader.hide()
                eventMedsList.hide()

                eventTreatHeader.hide()
                eventTreatList.hide()

                eventDiagnoseHeader.hide()
                eventDiagnoseList.hide()

                eventDocsHeader.hide()
                eventDocList.hide()
            }
            else -> Unit
        }
    }

    private fun bindDocumentState(state: DocumentListViewModel.StateResult) {
        // This can overwrite the visibility the event stream just set, for example by hiding
        // progress while the event is still loading.
        eventProgressContainer.setVisible(state.state == DocumentListViewModel.LoadState.LOADING)

        when (state.state) {
            DocumentListViewModel.LoadState.SUCCESS -> {
                // With no items, the header and list are hidden, yet setItems still receives the
                // empty list.
                eventDocsHeader.setVisible(state.items.isNotEmpty())
                eventDocList.setVisible(state.items.isNotEmpty())
                eventDocList.setItems(state.items, state.supportsPayment)
            }
            DocumentListViewModel.LoadState.ERROR -> {
                eventDocsHeader.hide()
                eventDocList.hide()
            }
            else -> Unit
        }
    }

    private fun bindContactMenu(event: TimelineEvent) {
        // Without a contact the menu is left unchanged, so items from an earlier bind remain.
        event.contact?.let { _contact ->
            // blank slate
            eventMore.menu.clear()

            // inflate menu and apply event listeners
            eventMore.menu.let { _menu ->
                activity?.menuInflater?.inflate(R.menu.timeline_detail_menu, _menu)

                // Removing the actions that lack data happens before listeners are attached, so
                // the loop below covers only the remaining items.
                if (_contact.email == null) {
                    _menu.removeItem(R.id.action_email)
                }
                if (_contact.phone == null) {
                    _menu.removeItem(R.id.action_call)
                }

                // Every remaining item gets a listener bound to this contact.
                for (i in 0 until _menu.size()) {
                    _menu.getItem(i).setOnMenuItemClickListener { onContactMenuItemClick(_contact, it) }
                }
            }
        }
    }

    private fun onRetryClick(view: View) {
        // Passes true to loadEvent; the resulting LOADING, SUCCESS or ERROR states come back
        // through bindEventState.
        lazyValue?.eventViewModel?.loadEvent(true)
    }

    private fun onContactMenuItemClick(contact: Contact, item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_call -> Navigator.dialPhone(activity, contact.phone)
            R.id.action_email -> Navigator.composeEmail(activity, contact.email)
        }
        // Returns true for every item, even ids not matched above, so each click is reported as
        // handled.
        return true
    }

    private fun bindHeader(event: TimelineEvent) {
        eventTitle.show()
        eventDesc.show()

        eventTitle.text = event.title
        eventDesc.text = event.description
        // The row of actions is rebuilt from the event each time the header is bound.
        eventItems.setItems(buildEventItems(event))
    }

    /**
     * Creates the set of [ToolbarAction]s for the given [TimelineEvent]
     */
    private fun buildEventItems(event: TimelineEvent): List<ToolbarAction> {
        val items = ArrayList<ToolbarAction>()

        // The date row always comes first: the relative day with date as title and the time as
        // subtitle.
        items += ToolbarAction(
            title = dateFormat.format(event.date),
            subtitle = timeFormat.format(event.date),
            iconRes = R.drawable.ic_calendar,
            action = {
                val eventDate = event.date
                when {
                    // A future date is offered as a new calendar entry lasting one hour: 60 * 60 *
                    // 1000 = 3,600,000 ms added to the start millis.
                    eventDate.isInFuture() -> eventDate.time.let {
                        Navigator.addCalendarEvent(
                            context = activity,
                            title = event.title,
                            description = event.description,
                            location = event.address,
                            beginTimeMillis = it,
                            endTimeMillis = it + 60 * 60 * 1000L
                        )
                    }
                    else -> Navigator.openCalendarDate(activity, eventDate)
                }
            }
        )

        // If the event has an address, we can build the 2-line address for display.
        val location = event.addressValue
        // The address row is added only when addressValue is non-null, giving at most two rows.
        // Its map action uses event.location and event.description rather than addressValue.
        if (location != null) {
            val addressFormat = AddressFormatter()
            items += ToolbarAction(
                title = addressFormat.formatStreetAddress(location),
                subtitle = addressFormat.formatZipCity(location),
                iconRes = R.drawable.ic_navigation,
                action = {
                    Navigator.openMap(activity, event.location, event.description)
                }
            )
        }

        // Returns a read-only copy rather than the mutable builder list.
        return items.toList()
    }

    private fun bindMedications(event: TimelineEvent) {
        val items = event.medications
        // Each section hides its header and list together when it is empty; the same pattern
        // repeats for treatments and diagnoses.
        eventMedsHeader.setVisible(items.isNotEmpty())
        eventMedsList.setVisible(items.isNotEmpty())
        eventMedsList.setItems(items)
    }

    private fun bindTreatments(event: TimelineEvent) {
        val items = event.treatments
        eventTreatHeader.setVisible(items.isNotEmpty())
        eventTreatList.setVisible(items.isNotEmpty())
        eventTreatList.setItems(items)
    }

    private fun bindDiagnoses(event: TimelineEvent) {
        val items = event.diagnoses

        eventDiagnoseHeader.setVisible(items.isNotEmpty())
        eventDiagnoseList.setVisible(items.isNotEmpty())
        eventDiagnoseList.setItems(items)
    }

    // endregion
}
