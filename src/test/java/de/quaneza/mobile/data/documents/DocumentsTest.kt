/*
 * Runs the documents data layer end to end against the server that BackendRule provides, signed in
 * with a token from that server. signIn builds one AuthInteractor, AuthGatewayFactory,
 * ProfileRepository and DocumentsInteractor before each test, so every test starts from a fresh
 * object graph. The main-thread scheduler is replaced by trampoline before each test and reset
 * after it. The tests cover the document list with its claims and filters, read and paid marks
 * with their event streams, uploads with progress, export to PDF, gates for device-only accounts,
 * IBAN checks and the encrypted ongoing-payment store.
 */
package de.quaneza.mobile.data.documents

import android.app.Application
import android.net.Uri
import de.quaneza.mobile.data.documents.DocumentExportPresenter.ExportEventType
import de.quaneza.mobile.core.DefaultSchedulers
import de.quaneza.mobile.core.ExecutorSchedulers
import de.quaneza.mobile.data.BackendRule
import de.quaneza.mobile.data.auth.AuthGatewayFactory
import de.quaneza.mobile.data.auth.AuthInteractor
import de.quaneza.mobile.data.auth.AuthManager
import de.quaneza.mobile.data.auth.AuthStore
import de.quaneza.mobile.data.auth.ProfileIdStore
import de.quaneza.mobile.data.auth.Token
import de.quaneza.mobile.data.documents.claim.Status
import de.quaneza.mobile.data.documents.filter.FilterDocumentPresenter
import de.quaneza.mobile.data.documents.filter.GetContractStartDate
import de.quaneza.mobile.data.documents.filter.GetFilterCategoriesUseCase
import de.quaneza.mobile.data.notifications.PushDataSource
import de.quaneza.mobile.data.notifications.PushDataSource.PushType
import de.quaneza.mobile.data.profile.BankAccountDeleteUseCase
import de.quaneza.mobile.data.profile.ProfileRepository
import de.quaneza.mobile.data.transfer.DataType
import de.quaneza.mobile.data.transfer.FileUploader
import de.quaneza.mobile.data.transfer.Page
import de.quaneza.mobile.data.transfer.TransferStatus
import de.quaneza.mobile.data.documents.payment.PaymentDocumentStore
import de.quaneza.mobile.data.util.DeviceIdProvider
import de.quaneza.mobile.data.util.EncryptedPreferences
import de.quaneza.mobile.data.util.FeatureState
import de.quaneza.mobile.data.util.SharedPreferencesStore
import de.quaneza.mobile.data.util.formatDocumentName
import de.quaneza.mobile.di.UserAgentProvider
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import retrofit2.HttpException
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/** The documents data layer joined as ServiceLocator2 joins it, signed in at the backend stand-in as the demo customer. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DocumentsTest {
    /**
     * As a JUnit rule it wraps every test, and it supplies the URL and the sign-in token that
     * signIn uses.
     */
    @get:Rule val backend = BackendRule()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * store and manager use the "secure" preferences, which are also the preferences that
     * ProfileIdStore reads in signIn.
     */
    private val store = AuthStore(SharedPreferencesStore(context, "secure"))
    private val manager = AuthManager(store)
    private val auth = AuthInteractor(DefaultSchedulers(), store, DeviceIdProvider(SharedPreferencesStore(context, "permanent_store")), manager)
    /**
     * Pushes are emitted by hand through this subject. pushSource hands this one subject to every
     * consumer, so a single onNext reaches both the unread counter and the change notifier.
     */
    private val pushes = PublishSubject.create<PushDataSource.PushData>()
    private val pushSource = object : PushDataSource { override fun observePushData() = pushes }
    /**
     * These are assigned in signIn from the backend URL, after the token has been stored, so each
     * test gets new instances.
     */
    private lateinit var factory: AuthGatewayFactory
    private lateinit var profiles: ProfileRepository
    private lateinit var documents: DocumentsInteractor

    @Before fun signIn() {
        // Work scheduled for the main thread runs inline on the calling thread, so blocking calls
        // and TestObservers see results without a looper.
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
        val config = UserAgentProvider(context, backend.url)
        auth.initGateway(config)
        // Stores the token from the backend's sign-in as the current token, so every gateway built
        // afterwards calls the server as the signed-in customer.
        manager.setToken(Token(backend.signIn(), "unused"))
        val ids = ProfileIdStore(SharedPreferencesStore(context, "secure"))
        factory = AuthGatewayFactory(config, auth, ids)
        profiles = ProfileRepository(factory, ExecutorSchedulers(), ids)
        documents = DocumentsInteractor(factory, profiles, DefaultSchedulers(), ExecutorSchedulers(), ExecutorSchedulers())
    }

    /**
     * Undoes the scheduler override so that it does not carry over into other tests in the same
     * process.
     */
    @After fun reset() = RxAndroidPlugins.reset()

    /**
     * Subtracts whole 24-hour spans from now. For example, daysAgo(35) is now minus 35 ×
     * 86,400,000 ms.
     */
    private fun daysAgo(days: Int) = Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days.toLong()))

    /**
     * Encodes an all-black RGB image of the given size as JPEG bytes. The byte count depends on
     * the encoder, so the progress check sums the actual arrays instead of using a fixed number.
     */
    private fun jpeg(width: Int, height: Int) =
        ByteArrayOutputStream().also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()

    @Test
    fun listedDocumentsCarryTheirClaimsAndFollowTheFilters() {
        // blockingFirst takes only the first emission and does not wait for later refreshes of the
        // stream.
        val all = documents.getDocuments(null, false).blockingFirst()
        // newest first, each with the primary profile's thumbnail path
        assertEquals(listOf("Your insurance certificate", "Statement for your invoice", "Invoice Dr. Weber"), all.map { it.name })
        assertTrue(all.all { it.thumbnail == "/api/user/customer/profiles/p-anna/documents/${it.id}/thumbnail" })
        // Destructured in list order, so letter is the newest document and invoice the oldest.
        val (letter, statement, invoice) = all
        assertEquals(Status.DONE, invoice.claimableInfo!!.status)
        assertNull(statement.claimableInfo)
        // The statement points back at the invoice that started it and carries a refund amount of
        // 9000, as the server sends it.
        assertEquals(invoice.id to 9000, statement.resolutionData!!.initiatingDocumentId to statement.resolutionData!!.resolutionDetail.refundAmount)

        // the filter screen's categories and range for the profile: every category, from the contract start until now
        val schedulers = DefaultSchedulers()
        // Both use cases read from the profile repository. The state is filtered for LoadedState,
        // and the ten-second timeout makes a load that never arrives fail the test instead of
        // hanging it.
        val filters = FilterDocumentPresenter(GetContractStartDate(profiles, schedulers), GetFilterCategoriesUseCase(profiles, schedulers))
        filters.loadFilters("p-anna")
        val loaded = filters.observeState().filter { it is FilterDocumentPresenter.FilterDocumentViewState.LoadedState }
            .timeout(10, TimeUnit.SECONDS).blockingFirst() as FilterDocumentPresenter.FilterDocumentViewState.LoadedState
        // Every category starts enabled and unselected, in the order of categoryIds.
        assertEquals(GetFilterCategoriesUseCase.categoryIds, loaded.categoryList.filter { it.isEnabled && !it.isSelected }.map { it.id })
        // minDate lies more than 57 days back and maxDate within the last day. fromDate starts at
        // minDate, so the whole range is selected.
        assertTrue(loaded.minDate.before(daysAgo(57)) && loaded.fromDate == loaded.minDate && loaded.maxDate.after(daysAgo(1)))

        // a category and a range of days go to the server; the claims are still linked
        val invoices = documents.getFilteredDocuments(null, null, listOf("invoices"), null, null, false).blockingFirst()
        assertEquals(listOf(invoice.id to Status.DONE), invoices.map { it.id to it.claimableInfo!!.status })
        // The window from 35 to 10 days ago holds only the statement.
        assertEquals(listOf(statement.id), documents.getFilteredDocuments(null, null, null, daysAgo(35), daysAgo(10), false).blockingFirst().map { it.id })
        // Given the letter's id together with an id the server does not know, the result holds
        // just the letter.
        assertEquals(listOf(letter.id), documents.getFilteredDocuments("p-anna", listOf(letter.id, "other"), null, null, null, false).blockingFirst().map { it.id })
    }

    @Test
    fun readAndPaidMarksReachTheServerTheListsAndTheUnreadBadge() {
        // All three observers subscribe before any change, so each one sees every later event.
        val unread = UnreadDocumentsCounter(profiles, documents, pushSource).observeUnreadCount().test()
        val changes = DocumentChangeNotifier(documents, pushSource).observeChanges().test()
        val paid = PaidChangeObserver(documents).observe().test()
        // The first count is the starting unread number, which is 1 according to the values
        // asserted below.
        unread.awaitCount(1)
        val (letter, _, invoice) = documents.getDocuments(null, false).blockingFirst()

        // Marking the letter as read lowers the count to 0 and is published as a ReadStatusChange.
        documents.markAsRead(letter.id).blockingAwait()
        unread.awaitCount(2)
        // The chat push produces neither a count nor a change. Only the document push triggers a
        // recount, which stays at 0, so the counts are 1, 0, 0.
        pushes.onNext(PushDataSource.PushData(PushType.CHAT_MESSAGE))
        pushes.onNext(PushDataSource.PushData(PushType.DOCUMENT))
        unread.awaitCount(3)
        assertEquals(listOf(1, 0, 0), unread.values())
        assertEquals(listOf(ReadStatusChange(letter.id), PushDataSource.PushData(PushType.DOCUMENT)), changes.values())

        // a second request for a document whose paid request still runs is refused and publishes nothing
        val marking = documents.updatePaidStatus(invoice.id, null, true)
        documents.updatePaidStatus(invoice.id, null, false).test().assertError(Exception::class.java)
        marking.blockingAwait()
        // An unknown id fails at the server. awaitDone waits up to ten seconds so that the HTTP
        // error can be observed.
        documents.updatePaidStatus("no-such-document", null, true).test().awaitDone(10, TimeUnit.SECONDS).assertError(HttpException::class.java)
        // Each request publishes two changes: a first one with both flags false, then a second one
        // whose last flag is true. The middle flag is true only for the request that succeeded.
        assertEquals(listOf(MarkAsPaidChange(invoice.id, false, false), MarkAsPaidChange(invoice.id, true, true),
            MarkAsPaidChange("no-such-document", false, false), MarkAsPaidChange("no-such-document", false, true)), paid.values())

        // the caches were cleared: the list shows the server's marks, and the customer's invoice gets the paid mark
        val reloaded = documents.getDocuments(null, false).blockingFirst()
        // Both marks come back from the server after the reload: the invoice is paid and the
        // letter is read.
        assertEquals(true to true, reloaded.single { it.id == invoice.id }.isMarkedPaidByCustomer() to reloaded.single { it.id == letter.id }.isRead)
        val anna = profiles.getProfile("p-anna", false).blockingFirst()
        // The mapper takes a triple of profile, documents and a list of strings (empty here) and
        // emits the screen items in document order.
        val items = io.reactivex.Observable.just(Triple(anna, reloaded, emptyList<String>())).flatMap(DocumentItemsFactory().documentItemsMapper).blockingFirst()
        // Only the third item, the invoice, gets a paid mark.
        assertEquals(listOf(false, false, true), items.map { it.hasPaidMark() })
        assertEquals(listOf(false, false, true), items.map { (it as DocumentWithPaidMark).isPaidByCustomer() })
    }

    @Test
    fun uploadReportsProgressThenTheDocumentIsListedWithItsClaimAndItsPdfDownloadsOnce() {
        // The upload manager gets its own FileUploader on the same gateway factory. observeStatus
        // is subscribed before enqueueing, so every progress entry is recorded.
        val uploads = DocumentUploadManager(factory, FileUploader(factory, DefaultSchedulers()), DefaultSchedulers())
        val status = uploads.observeStatus().test()
        val pages = listOf(Page(jpeg(40, 30), DataType.JPEG), Page(jpeg(20, 10), DataType.JPEG))
        uploads.enqueueUpload(DocumentSubmission("p-anna", true, false, pages, null))
        // Waits for the first complete entry. The ten-second timeout turns a stalled upload into a
        // test failure.
        val finished = uploads.observeStatus().filter { it is UploadProgressEntry && it.isComplete }.timeout(10, TimeUnit.SECONDS)
            .blockingFirst() as UploadProgressEntry
        // progress is sampled: each active entry counts bytes of all pages
        val active = status.values().filterIsInstance<UploadProgressEntry>().filter { it.state == TransferStatus.ACTIVE }
        // Every active entry's total equals the byte sum of both JPEGs, and its progress never
        // exceeds that total.
        assertTrue(active.all { it.total == pages.sumOf { page -> page.bytes.size } && it.progress <= it.total })
        // Once finished, progress reads 100 rather than a byte count.
        assertEquals(TransferStatus.FINISHED to 100, finished.state to finished.progress)

        // The document is looked up by the documentId of the finished entry.
        val listed = documents.getDocuments(null, true).blockingFirst().single { it.id == finished.documentId }
        // The listed name ends with the page count of the upload, here two pages.
        assertTrue(listed.name.endsWith("(2 pages)"))
        // The new document is listed with a SUBMITTED claim.
        assertEquals(Status.SUBMITTED, listed.claimableInfo!!.status)

        // the export as the screens run it: queued, the aggregate PDF downloaded, then written to the chosen target
        val export = DocumentExportPresenter(DocumentExportManager(documents), DocumentsAuthGate(auth))
        val events = export.eventStream().test()
        // Called before startExport, as the screens do. The first two events are awaited before
        // the target URI is supplied.
        export.subscribeToLoads()
        export.startExport("p-anna", listed.id, listed.categoryId)
        events.awaitCount(2)
        val target = Uri.parse("content://downloads/1")
        // The callback supplies the target URI once the PDF has been downloaded. After it runs,
        // the third event, completion, is present.
        export.onDownloaded { target }
        val (queued, downloaded, complete) = events.values()
        assertEquals(listOf(ExportEventType.EXPORT_QUEUED, ExportEventType.SHARE_DOWNLOADED_DOCUMENT, ExportEventType.COMPLETE_DOCUMENT_EXPORT),
            listOf(queued.type, downloaded.type, complete.type))
        // ISO-8859-1 maps every byte to one char, so the PDF text can be searched without decoding
        // errors. /Count 2 is the page count of the two uploaded pages.
        val pdf = String(complete.bytes!!, Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("/Count 2"))
        // The file name comes from formatDocumentName applied to the listed name and date. The URI
        // is the one returned by the callback.
        assertEquals(formatDocumentName(listed.name, listed.date) to target, complete.fileName to complete.uri!!.get())
        // one download per document until the caches are cleared
        val download = documents.getDocumentStatus("p-anna", listed.id)
        assertSame(download, documents.getDocumentStatus("p-anna", listed.id))
        documents.clearCaches()
        assertNotSame(download, documents.getDocumentStatus("p-anna", listed.id))

        // an upload that the server refuses is reported failed and kept for a retry
        val failed = uploads.observeFailed().test()
        // The server refuses an upload for an unknown profile id.
        uploads.enqueueUpload(DocumentSubmission("p-nobody", true, false, pages.take(1), null))
        failed.awaitCount(1)
        // observeFailed emits lists of failed submissions, and the latest list holds just this
        // one.
        assertEquals(listOf("p-nobody"), failed.values().last().map { it.profileId })
        // The current entry of the status stream is now in the ERROR state.
        assertEquals(TransferStatus.ERROR, (uploads.observeStatus().blockingFirst() as UploadProgressEntry).state)
    }

    @Test
    fun uploadAndExportFollowTheProfileAndTheAccount() {
        val uploadEligibility = UploadEligibility(profiles, auth)
        // The primary profile gets true for both flags, while p-ben gets false for both.
        assertEquals(UploadEligibility.UploadEligibilityState(true, true), uploadEligibility.observeUploadAbility().blockingGet())
        assertEquals(UploadEligibility.UploadEligibilityState(false, false), uploadEligibility.observeUploadAbilityFor("p-ben").blockingGet())
        assertEquals(FeatureState.ENABLED to FeatureState.ENABLED,
            DocumentsAuthGate(auth).observeAvailability().blockingGet() to FreemiumAvailabilityProvider(auth).observeAvailability().blockingGet())

        // an account signed in on the device only (freemium)
        val deviceStore = AuthStore(SharedPreferencesStore(context, "device"))
        // A second AuthInteractor on its own "device" preferences, marked logged in without any
        // token, acts as the device-only account.
        val device = AuthInteractor(DefaultSchedulers(), deviceStore, DeviceIdProvider(SharedPreferencesStore(context, "permanent_store")), AuthManager(deviceStore))
        device.markLoggedIn()
        // Such an account gets false for both upload flags, and the freemium feature is hidden.
        assertEquals(UploadEligibility.UploadEligibilityState(false, false), UploadEligibility(profiles, device).observeUploadAbility().blockingGet())
        assertEquals(FeatureState.HIDDEN, FreemiumAvailabilityProvider(device).observeAvailability().blockingGet())
        val export = DocumentExportPresenter(DocumentExportManager(documents), DocumentsAuthGate(device))
        val events = export.eventStream().test()
        // The gate refuses at once: only EXPORT_DISABLED is emitted, and no export is left
        // running.
        export.startExport("p-anna", "d-1", "letter")
        assertEquals(listOf(ExportEventType.EXPORT_DISABLED) to false, events.values().map { it.type } to export.isExporting())
    }

    @Test
    fun ibanIsCheckedByTheServer() {
        // The view model checks the IBAN through BankAccountDeleteUseCase on the profile
        // repository.
        val iban = IbanViewModel(BankAccountDeleteUseCase(profiles))
        val states = iban.getState().test()
        val transitions = iban.getTransitions().test()
        // Blank input gives a second state whose isValid is false. The malformed IBAN then gives
        // an InvalidState with isInputInvalid as the fourth state.
        iban.onIbanChanged("  ")
        iban.validateIban("DE00 1234")
        states.awaitCount(4)
        val invalid = states.values()[3] as IbanViewModel.IbanState.InvalidState
        assertEquals(listOf(false, true), listOf(states.values()[1].isValid, invalid.isInputInvalid))
        // A well-formed IBAN emits a ResetTransition instead of another invalid state.
        iban.validateIban("DE89 3704 0044 0532 0130 00")
        transitions.awaitCount(1)
        assertEquals(listOf(IbanViewModel.IbanTransition.ResetTransition), transitions.values())
    }

    @Test
    fun theOngoingPaymentIsKeptEncryptedUntilReset() {
        val ongoing = PaymentDocumentStore(EncryptedPreferences(context, "ongoing_payment"))
        // Before anything is saved, getStoredIds returns null rather than an empty pair.
        assertNull(ongoing.getStoredIds())
        ongoing.save("p-anna", "d-1")
        // A second store on the same preferences name reads the saved ids back, so they persist
        // beyond the first instance.
        val ids = PaymentDocumentStore(EncryptedPreferences(context, "ongoing_payment")).getStoredIds()!!
        assertEquals("p-anna" to "d-1", ids.profileId to ids.docId)
        // reset removes the ids, so getStoredIds is null again.
        ongoing.reset()
        assertNull(ongoing.getStoredIds())
    }
}
