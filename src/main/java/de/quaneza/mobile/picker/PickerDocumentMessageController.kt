/*
 * Shows a PDF preview of one document next to a message field, and hands the typed text to the
 * owning screen for sending. The arguments carry the document id, an optional profile id and a
 * default text. A lazily built DocumentViewModel emits states that renderPreview follows: INITIAL
 * starts the load, fetched metadata sets the title, downloads update the progress, and SUCCESS
 * renders the bytes into the PDFView. The host reached through lazyValue must implement
 * DocumentMessageOwner, because every title, error, content, close and send call goes through that
 * cast. Load errors and render errors both show the owner's retry, which reloads.
 */
package de.quaneza.mobile.picker

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import com.github.barteksc.pdfviewer.PDFView
import de.quaneza.mobile.R
import de.quaneza.mobile.data.chat.ChatSupportStateProvider
import de.quaneza.mobile.data.documents.DocumentActionsLoader
import de.quaneza.mobile.data.documents.DocumentViewModel
import de.quaneza.mobile.data.documents.DocumentsAuthGate
import de.quaneza.mobile.data.documents.FreemiumAvailabilityProvider
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.deeplinks.util.addTextChangeCallback
import de.quaneza.mobile.deeplinks.util.hide
import de.quaneza.mobile.deeplinks.util.setVisible
import de.quaneza.mobile.deeplinks.util.setupCloseToolbar
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.support.BundleBuilder
import de.quaneza.mobile.support.KeyboardUtils
import de.quaneza.mobile.widget.CircularProgress
import de.quaneza.mobile.widget.LazyValueFragment
import de.quaneza.mobile.widget.PdfScrollHandle
import de.quaneza.mobile.widget.ViewModelController

class PickerDocumentMessageController @JvmOverloads
constructor(args: Bundle? = null) : LazyValueFragment<ViewModelController>(args, R.layout.picker_document_message_controller) {

    override val trackingName: String? = "chat_attachment_label"

    private lateinit var progressBar: CircularProgress
    private lateinit var pdfView: PDFView
    private lateinit var sendButton: ImageView
    private lateinit var messageInput: EditText

    // Read from args on every access; falls back to an empty string when the key is missing.
    private val documentId: String
        get() = args.getString(EXTRA_DOCUMENT_ID, "")

    // May be null and is passed to DocumentViewModel as is.
    private val profileId: String?
        get() = args.getString(EXTRA_PROFILE_ID, null)

    private val viewModel: DocumentViewModel by lazy {
        val documentsInteractor = ServiceLocator2.provideDocumentsInteractor()
        val authInteractor = ServiceLocator2.getAuthManager()
        DocumentViewModel(
            documentsInteractor,
            profileId,
            documentId,
            DocumentActionsLoader(
                FreemiumAvailabilityProvider(authInteractor),
                ChatSupportStateProvider(authInteractor),
                DocumentsAuthGate(authInteractor)
            )
        )
    }

    // Cast on every access, so a host that does not implement DocumentMessageOwner throws here.
    private val owner: DocumentMessageOwner
        get() = lazyValue as DocumentMessageOwner

    constructor(profileId: String?, documentId: String, defaultText: String) : this(args = BundleBuilder()
        .putString(EXTRA_DOCUMENT_ID, documentId)
        .putString(EXTRA_PROFILE_ID, profileId)
        .putString(EXTRA_DEFAULT_TEXT, defaultText)
        .bundle)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val rootView = super.onCreateView(inflater, container, savedViewState)
        // The host's view must already exist, or the assertion throws; closing goes through owner.
        setupCloseToolbar(inflater, lazyValue?.view!!) { owner.closeScreen() }
        return rootView
    }

    override fun onViewCreated(rootView: View, viewContext: Context) {
        super.onViewCreated(rootView, viewContext)
        rootView.apply {
            progressBar = findViewById(R.id.progressBar)
            pdfView = findViewById(R.id.pdfView)
            sendButton = findViewById(R.id.sendButton)
            messageInput = findViewById(R.id.messageInput)
        }
        observePreview()
        setupMessageInput()
    }

    override fun onDestroyView(rootView: View) {
        // The keyboard is hidden from this root view before the base teardown runs.
        KeyboardUtils.hideKeyboard(rootView)
        super.onDestroyView(rootView)
    }

    override fun createViewModels(): List<de.quaneza.mobile.data.util.LegacyView> = listOf(viewModel)

    private fun observePreview() {
        viewModel.states.subscribe(::renderPreview).addTo(destroyViewDisposables)
    }

    private fun setupMessageInput() {
        sendButton.setOnClickListener(::onSendClicked)
        // Runs once before the default text is set. After that, the button state changes only
        // through onMessageChanged.
        updateSendButton()
        messageInput.addTextChangeCallback(::onMessageChanged)
        messageInput.setText(args.getString(EXTRA_DEFAULT_TEXT))
    }

    private fun renderPreview(state: DocumentViewModel.ViewState) {
        // The spinner shows in every state except SUCCESS and ERROR, for example while
        // DOWNLOADING.
        progressBar.setVisible(state.loadState != DocumentViewModel.LoadState.SUCCESS && state.loadState != DocumentViewModel.LoadState.ERROR)
        if (state.loadState != DocumentViewModel.LoadState.ERROR) {
            // Content is shown for every non-error state, including INITIAL.
            owner.showContent()
        }
        when (state.loadState) {
            DocumentViewModel.LoadState.INITIAL -> {
                viewModel.loadDocument()
            }
            DocumentViewModel.LoadState.DOCUMENT_METADATA_FETCHED -> {
                owner.setTitle(state.document?.name)
            }
            DocumentViewModel.LoadState.DOWNLOADING -> {
                // DOWNLOADING must carry progress; for example, 512 of 2048 bytes fills a quarter
                // of the circle.
                val progress = state.progress!!
                progressBar.setProgress(progress.transferred, progress.totalSize)
            }
            DocumentViewModel.LoadState.SUCCESS -> {
                // SUCCESS must carry both the progress, whose data holds the file bytes, and the
                // document.
                val progress = state.progress!!
                val document = state.document!!
                // Renders from bytes in memory; a render failure shows the same retry as a load
                // ERROR.
                pdfView.apply {
                    fromBytes(progress.data)
                        .scrollHandle(PdfScrollHandle(context))
                        .onLoad { nbPages: Int ->
                            progressBar.hide()
                            // The view is tagged with the document id only after the pages load.
                            tag = document.id
                        }
                        .onError { e: Throwable ->
                            showRetry()
                        }
                        .load()
                }
            }
            DocumentViewModel.LoadState.ERROR -> {
                showRetry()
            }
            else -> { }
        }
    }

    private fun showRetry() {
        owner.showErrorMessage(::onRetryClicked)
    }

    private fun onRetryClicked(view: View) {
        viewModel.loadDocument()
    }

    private fun onSendClicked(view: View) {
        // Sends the raw text untrimmed, even though the button checks the trimmed text.
        val message = messageInput.text.toString()
        owner.sendMessage(message)
    }

    private fun updateSendButton() {
        // Whitespace-only input such as "   " leaves the button disabled.
        sendButton.isEnabled = messageInput.text.trim().isNotEmpty()
    }

    private fun onMessageChanged(text: String) {
        updateSendButton()
    }

    // The host screen implements this; every call to it from this controller goes through owner.
    interface DocumentMessageOwner {
        fun setTitle(title: String?)
        /**
         * The listener defaults to null; this controller always passes onRetryClicked.
         */
        fun showErrorMessage(listener: View.OnClickListener? = null)
        fun showContent()
        fun closeScreen()
        fun sendMessage(message: String?)
    }

    private companion object {
        /**
         * Keys written by the three-argument constructor and read back through args.
         */
        const val EXTRA_DOCUMENT_ID = "document_id"
        const val EXTRA_PROFILE_ID = "extra_profile_id"
        const val EXTRA_DEFAULT_TEXT = "extra_default_text"
    }
}
