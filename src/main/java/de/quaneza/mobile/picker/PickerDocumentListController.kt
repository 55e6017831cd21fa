/*
 * Shows a profile's documents as a pickable list inside a host screen reached through lazyValue,
 * and forwards the tapped document to that host. The view model is built lazily from the profile
 * id in the arguments. onViewCreated binds the list, progress bar, empty view and filter chips,
 * then subscribes to two streams: the list states, drawn by renderState, and the host's filter
 * state, passed into viewModel.filterDocuments. An INITIAL state starts the first load, and the
 * error view offers a retry that reloads. Close and filter buttons are inflated into the host's
 * toolbar and call back into the host.
 */
package de.quaneza.mobile.picker

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.DocumentFilterOpenEvent
import de.quaneza.mobile.conversation.DocumentListViewModel
import de.quaneza.mobile.core.DefaultSchedulers
import de.quaneza.mobile.data.documents.DocumentItem
import de.quaneza.mobile.data.documents.DocumentItemsFactory
import de.quaneza.mobile.data.documents.DocumentListLoader
import de.quaneza.mobile.data.documents.filter.FilterDocumentPresenter
import de.quaneza.mobile.data.documents.payment.PaymentProvidersUseCase
import de.quaneza.mobile.data.documents.payment.PayableDocumentMapper
import de.quaneza.mobile.data.documents.payment.PaymentVerifierUseCase
import de.quaneza.mobile.data.documents.payment.SupportsPaymentUseCase
import de.quaneza.mobile.data.profile.ProfileIdSource
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.deeplinks.util.setVisible
import de.quaneza.mobile.di.ServiceLocator
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.main.documents.DocumentListAdapter
import de.quaneza.mobile.main.documents.filter.DocumentFilterChipsPresenter
import de.quaneza.mobile.main.documents.payment.BankVerifier
import de.quaneza.mobile.pin2.FeatureFlags
import de.quaneza.mobile.support.BundleBuilder
import de.quaneza.mobile.support.StickyHeaderDecoration
import de.quaneza.mobile.widget.LazyValueFragment
import de.quaneza.ui.toolbar.OttoToolbar

/**
 * Both constructors end up here, and the lazy viewModel asserts that args exist and hold
 * EXTRA_PROFILE_ID, so an instance made with no args fails on first use of viewModel.
 */
class PickerDocumentListController @JvmOverloads constructor(args: Bundle? = null) :
    LazyValueFragment<DocumentPickerController2>(args, R.layout.picker_document_list_controller),
    DocumentListAdapter.DocumentClickListener {

    override val trackingName: String = "chat_attachment_doc"
    /**
     * Built on first access, from createViewModels or observeState. It reads the profile id twice,
     * once for ProfileIdSource and once for DocumentListLoader. It needs a non-null
     * applicationContext, and the activity must be an AppCompatActivity or null, or the cast
     * throws.
     */
    private val viewModel: DocumentListViewModel by lazy {
        val profileIdSource = ProfileIdSource(
            args!!.getString(EXTRA_PROFILE_ID)!!,
            ServiceLocator2.provideProfileInteractor()
        )
        val supportsPaymentUseCase = SupportsPaymentUseCase(
            profileIdSource,
            PaymentVerifierUseCase(BankVerifier(applicationContext!!, ServiceLocator2.provideGiniHealth())),
            FeatureFlags,
            DefaultSchedulers()
        )
        DocumentListViewModel(
            DocumentListLoader(
                args!!.getString(EXTRA_PROFILE_ID)!!, ServiceLocator(),
                PaymentProvidersUseCase(
                    supportsPaymentUseCase,
                    ServiceLocator2.providePaymentRepository(activity as AppCompatActivity?)
                ), DocumentItemsFactory(), PayableDocumentMapper()
            )
        )
    }

    private lateinit var pickerDocListProgress: ProgressBar
    private lateinit var filterChipsView: DocumentFilterChipsPresenter
    private lateinit var emptyContainer: ViewGroup
    private lateinit var adapter: DocumentListAdapter

    /**
     * Packs the profile id under EXTRA_PROFILE_ID, which is the only way viewModel gets it.
     */
    constructor(profileId: String) : this(BundleBuilder()
        .putString(EXTRA_PROFILE_ID, profileId)
        .bundle)

    /**
     * The menu is inflated against the host toolbar without attaching it, then handed over through
     * setMenu. If lazyValue or its toolbar is null, the listeners are still set but the menu is
     * never shown.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val rootView = super.onCreateView(inflater, container, savedViewState)
        val toolbar: OttoToolbar? = lazyValue?.toolbar
        val menu = inflater.inflate(R.layout.toolbar_menu_chat_doc_attach, toolbar, false)
        val closeButton = menu.findViewById<View>(R.id.toolbarClose)
        val filterButton = menu.findViewById<View>(R.id.toolbarFilter)
        closeButton.setOnClickListener(::onCloseClicked)
        filterButton.setOnClickListener(::onFilterClicked)
        toolbar?.setMenu(menu)
        return rootView
    }

    override fun onAttach(rootView: View) {
        super.onAttach(rootView)
        lazyValue?.setTitleRes(R.string.Chat_Attachment_Documents)
    }

    override fun onViewCreated(rootView: View, viewContext: Context) {
        super.onViewCreated(rootView, viewContext)
        rootView.apply {
            val recyclerView = findViewById<RecyclerView>(R.id.pickerDocList)
            pickerDocListProgress = findViewById(R.id.pickerDocListProgress)
            // Bound to the host's documentViewModel, the same source whose state observeState
            // forwards as filters; lazyValue must be non-null here.
            filterChipsView = DocumentFilterChipsPresenter(lazyValue!!.documentViewModel)
            emptyContainer = findViewById(R.id.emptyContainer)
            adapter = DocumentListAdapter(viewContext, this@PickerDocumentListController)
            recyclerView.adapter = adapter
            recyclerView.addItemDecoration(StickyHeaderDecoration())
        }
        observeState()

        filterChipsView.attach(rootView.findViewById(R.id.chips))
    }

    override fun onDestroyView(rootView: View) {
        super.onDestroyView(rootView)
        // Pairs with the attach call in onViewCreated.
        filterChipsView.detach()
    }

    override fun createViewModels(): List<de.quaneza.mobile.data.util.LegacyView> = listOf(viewModel)

    /**
     * The thumbnail and rendition are ignored; only the item reaches the host.
     */
    override fun onDocumentClick(document: DocumentItem, previewThumbnail: Bitmap?, previewRendition: List<String>?) {
        lazyValue?.onItemSelected(document)
    }

    private fun observeState() {
        // Both subscriptions go into destroyViewDisposables, and both need lazyValue to be set.
        viewModel.getStates().subscribe(::renderState).addTo(destroyViewDisposables)
        lazyValue!!.documentViewModel.observeState().subscribe(::applyFilter).addTo(destroyViewDisposables)
    }

    private fun renderState(state: DocumentListViewModel.DocumentListResult) {
        // The spinner shows only for LOADING and is hidden for every other state.
        pickerDocListProgress.setVisible(state.state == DocumentListViewModel.State.LOADING)
        when (state.state) {
            // Returns before setItems, so the adapter keeps whatever list it already had.
            DocumentListViewModel.State.INITIAL -> {
                viewModel.loadDocuments()
                return
            }
            DocumentListViewModel.State.ERROR -> {
                // Falls through to setItems, so the list in the error state is still pushed to the
                // adapter.
                lazyValue?.showErrorMessage(::onRetryClicked)
            }
            else -> {
                // Reached for LOADING and SUCCESS alike.
                lazyValue?.showContent()
                when (state.state) {
                    // Only SUCCESS toggles the empty view, so during LOADING it keeps its last
                    // visibility. For example, SUCCESS with no documents shows the empty view and
                    // clears the adapter.
                    DocumentListViewModel.State.SUCCESS ->
                        emptyContainer.setVisible(state.documentList.isEmpty())
                    else -> { }
                }
            }
        }
        adapter.setItems(state.documentList)
    }

    private fun onRetryClicked(view: View) {
        // Reloads whichever view was clicked.
        viewModel.loadDocuments()
    }

    private fun applyFilter(result: FilterDocumentPresenter.FilterDocumentViewState) {
        // Only LoadedState reaches filterDocuments; other filter states make no call.
        when (result) {
            is FilterDocumentPresenter.FilterDocumentViewState.LoadedState -> with(result) {
                // Passes the chosen categories and the from/until range, followed by the min/max
                // date bounds.
                viewModel.filterDocuments(categoryList, fromDate, untilDate, minDate, maxDate)
            }
            else -> { }
        }
    }

    private fun onCloseClicked(view: View) {
        lazyValue?.closeScreen()
    }

    private fun onFilterClicked(view: View) {
        // The open is logged under the "chat_attachment" source before the host shows the filter.
        AnalyticsTracker.getInstance(view.context).apply {
            logEvent(DocumentFilterOpenEvent("chat_attachment"))
        }
        lazyValue?.showFilter()
    }

    private companion object {
        const val EXTRA_PROFILE_ID = "extra_profile_id"
    }
}
