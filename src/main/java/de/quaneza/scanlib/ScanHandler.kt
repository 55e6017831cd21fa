/*
 * Keeps one scan session: an ordered list of saved pages, plus at most one in-memory page waiting
 * to be saved, and publishes every change to the list through pagesSubject. Camera images and
 * imported images become an InMemoryPage through InMemoryPageFactory. saveInMemoryPage turns that
 * page into a PageWrapper, appends it and runs the configured processors on it. Imported PDFs skip
 * that step and come back as a PdfPageWrapper, which importFile returns to the caller without
 * adding it to the list. saveState and restoreState carry the session through a Bundle using the
 * Parcelable page types, and clearAll or commitPages ends it.
 */
package de.quaneza.scanlib

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import de.quaneza.scanlib.imaging.logMessage
import app.config.rx.RxTransformers
import de.quaneza.scanlib.pages.InMemoryPageFactory
import de.quaneza.scanlib.pages.PageWrapperFactory
import de.quaneza.scanlib.provider.ScanServices
import de.quaneza.scanlib.imaging.BitmapUtils
import de.quaneza.scanlib.imaging.CornerPoints
import de.quaneza.scanlib.imaging.ThreadSafeLazy
import de.quaneza.scanlib.util.getExtension
import de.quaneza.scanlib.util.readBytes
import io.gallero.sdk.core.contourdetector.DetectionResult
import io.gallero.sdk.persistence.Page
import java.io.File
import java.io.FileOutputStream

/**
 * The constructor is private, so callers reach the instance only through the companion's
 * ThreadSafeLazy base, passing a Context. The fields below are plain mutable state with no
 * locking.
 */
class ScanHandler private constructor(private val context: Context) {

    // Holds the single ScanHandler instance, created from a Context on first access.
    companion object : ThreadSafeLazy<ScanHandler, Context>(::ScanHandler) {
        /**
         * These directory names sit under getExternalFilesDir(null), and commitPages deletes every
         * one of them recursively.
         */
        private const val snappingDocumentsDir="snapping_documents"
       public const val snappingPagesDir="snapping_pages"
        private const val importedPdfsDir="imported_pdfs"
        private const val thumbsDir="thumbs"
        private const val tiffArchiveDir = "tiff_archive"
        /**
         * stateScannedData is the key of a nested Bundle in the caller's state, and statePageList
         * and stateInMemory are keys inside that nested Bundle.
         */
        private const val stateScannedData = "state_scanned_data"
        private const val statePageList = "state_page_list"
        private const val stateInMemory = "state_in_memory"
        /**
         * This is compared exactly with the extension that Uri.getExtension resolves, so a
         * different spelling or case such as "PDF" takes the image path.
         */
        private const val pdfType = "pdf"

        /**
         * Clearing the in-memory page and its temp JPEGs comes first, then the append emits the
         * new list, then the processors run. applyFilters dereferences wrapper.uri with !!, so a
         * wrapper without a uri throws there when processors are configured.
         */
        private fun addSavedPage(handler: ScanHandler, wrapper: PageWrapper) {
            handler.deleteInMemoryFiles()
            handler.addPage(wrapper)
            handler.applyFilters(wrapper)
        }

        /**
         * A null extension becomes an error with no message, and inside importFile's zip that
         * fails the whole import.
         */
        private fun emitUriText(uri: Uri, handler: ScanHandler, emitter: io.reactivex.SingleEmitter<String>) {
            val extension = uri.getExtension(handler.context)
            if (extension != null) {
                emitter.onSuccess(extension)
            } else {
                emitter.onError(IllegalArgumentException())
            }
        }

        private fun pairWithString(array: ByteArray, string: String): Pair<ByteArray, String> {
            return Pair(array, string)
        }

        /**
         * it.first holds the file bytes and it.second the extension. The EXIF rotation is read
         * again from the uri rather than from the bytes. maxImageSize.second is passed as
         * imageWidth and maxImageSize.first as imageHeight.
         */
        private fun importFromData(
            fromPicker: Boolean,
            handler: ScanHandler,
            uri: Uri,
            it: Pair<ByteArray, String>
        ): io.reactivex.SingleSource<out Any> {
            val source = if (fromPicker) ImportSource.FILE_PICKER else ImportSource.SHARE
            return if (it.second == pdfType) {
                handler.importPdf(it.first, source)
            } else {
                val displaySize = ScanConfig.maxImageSize
                handler.createInMemoryPage(
                    it.first,
                    displaySize.second,
                    displaySize.first,
                    BitmapUtils.getExifRotation(handler.context, uri),
                    DetectionResult.OK,
                    source
                )
            }
        }

        private fun emitUriBytes(uri: Uri, handler: ScanHandler, it: io.reactivex.SingleEmitter<ByteArray>) {
            try {
                // A null result from readBytes becomes a NullPointerException through !!, which
                // the catch turns into an error on the Single.
                val bytes = uri.readBytes(handler.context)!!
                it.onSuccess(bytes)
            } catch (ex: Exception) {
                it.onError(ex)
            }
        }

        /**
         * The file is named after the page id inside imported_pdfs, and FileOutputStream replaces
         * any earlier content of the same name. The returned wrapper has no preview uri.
         */
        private fun writePdfPage(
            handler: ScanHandler,
            fileBytes: ByteArray,
            source: ImportSource,
            page: Page
        ): PdfPageWrapper {
            val dir = File(handler.context.getExternalFilesDir(null), importedPdfsDir)
            dir.mkdirs()
            val file = File(dir, "${page.pageId}.pdf")
            if (!file.exists()) {
                file.createNewFile()
            }
            val streamOut = FileOutputStream(file)
            streamOut.use { it.write(fileBytes) }
            return PdfPageWrapper(page, Uri.fromFile(file), source)
        }

        private fun emitPageItems(handler: ScanHandler, emitter: io.reactivex.SingleEmitter<List<ScanItem>>) {
            // Pages without a uri are skipped, so the !! below cannot fail, because uri is a val.
            emitter.onSuccess(handler.pages
                .filter { it.uri != null }
                .map { page -> object : ScanItem {
                    override val source get() = page.source
                    override val uri get() = page.uri!!
                } }
            )
        }

        // Renders all image pages (imported PDFs excluded) into a single PDF file.
        private fun emitImagesPdf(handler: ScanHandler, it: io.reactivex.ObservableEmitter<Uri>) {
            val imgProcessor = handler.sdk.getPdfCreator()
            try {
                val file: File? = imgProcessor.createPdfFromPages(
                    handler.pages.filter { it !is PdfPageWrapper }.map { it.page },
                    io.gallero.sdk.process.PageSize.FROM_IMAGE
                )
                logMessage("Images pdf created '" + file + "'")
                it.onNext(Uri.fromFile(file))
                it.onComplete()
            } catch (ex: Exception) {
                it.onError(ex)
            }
        }
    }

    /**
     * This is the page that saveCurrentInMemoryPage saves. It is set by setInMemoryPage or
     * restoreState and set back to null by deleteInMemoryFiles.
     */
    private var inMemoryPage: InMemoryPage? = null

    private val sdk = app.constants.GalleroSdk(context)
    private val pageStore = sdk.getDocumentStore()
    private val filterProcessor by lazy { ScanServices.getClassificationProvider() }
    /**
     * List order is document order. Each mutation is followed by an emission of a toList() copy,
     * so subscribers never see later changes through a list they already hold.
     */
    private val pages = mutableListOf<PageWrapper>()
    /**
     * A new subscriber gets the latest list at once. Nothing is emitted before the first add,
     * move, remove, clear or restore.
     */
    private val pagesSubject = io.reactivex.subjects.BehaviorSubject.create<List<PageWrapper>>()

    /**
     * scale, rotation and polygon stay mutable so the editing calls below can change them in
     * place. polygon starts from CornerPoints.getCorners().
     */
    class InMemoryPage(
        val originalUri: Uri,
        val previewUri: Uri,
        var scale: Float,
        var rotation: Float = 0f,
        var polygon: List<PointF> = CornerPoints.getCorners(),
        val source: ImportSource
    ) : Parcelable {
        companion object {
            const val inMemoryOriginalFileName = "in_memory_page_original.jpg"
            const val inMemoryPreviewFileName = "in_memory_page_preview.jpg"
            const val inMemoryThumbnailFileName = "in_memory_page_thumbnail.jpg"

            @JvmField
            val CREATOR: Parcelable.Creator<InMemoryPage> = object : Parcelable.Creator<InMemoryPage> {
                // The read order must match writeToParcel exactly: original uri, preview uri,
                // scale, rotation, point count, the points, then the source name.
                override fun createFromParcel(parcel: Parcel): InMemoryPage {
                    val originalUri = parcel.readParcelable<Uri>(InMemoryPage::class.java.classLoader)!!
                    val previewUri = parcel.readParcelable<Uri>(InMemoryPage::class.java.classLoader)!!
                    val scale = parcel.readFloat()
                    val rotation = parcel.readFloat()
                    val polygonSize = parcel.readInt()
                    val polygon = mutableListOf<PointF>()
                    for (i in 0 until polygonSize) {
                        polygon.add(parcel.readParcelable<PointF>(InMemoryPage::class.java.classLoader)!!)
                    }
                    // valueOf throws for a name that is not in ImportSource.
                    val source = ImportSource.valueOf(parcel.readString()!!)
                    return InMemoryPage(originalUri, previewUri, scale, rotation, polygon, source)
                }

                override fun newArray(size: Int): Array<InMemoryPage?> {
                    return arrayOfNulls(size)
                }
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(originalUri, flags)
            parcel.writeParcelable(previewUri, flags)
            parcel.writeFloat(scale)
            parcel.writeFloat(rotation)
            parcel.writeInt(polygon.size)
            for (point in polygon) {
                parcel.writeParcelable(point, flags)
            }
            parcel.writeString(source.name)
        }
    }

    /**
     * With no configured processors nothing happens, so wrapper.uri is only dereferenced when
     * there is work to do.
     */
    private fun applyFilters(wrapper: PageWrapper) {
        val filters = ScanConfig.processors
        if (filters.isEmpty()) {
            return
        }
        filterProcessor.showResult(wrapper.uri!!, filters)
    }

    /**
     * This is the counterpart of applyFilters, called when a page leaves the list, and it follows
     * the same empty-processors shortcut.
     */
    private fun releaseFilters(wrapper: PageWrapper) {
        if (ScanConfig.processors.isEmpty()) {
            return
        }
        filterProcessor.showImage(wrapper.uri!!)
    }

    /**
     * Page() is built when importPdf is called, not on subscription. Subscribing twice therefore
     * writes the same pageId file twice. No scheduler is set, so the file write runs on the
     * subscribing thread.
     */
    private fun importPdf(fileBytes: ByteArray, source: ImportSource): io.reactivex.Single<PdfPageWrapper> {
        return io.reactivex.Single.just(Page())
            .map { page -> writePdfPage(this@ScanHandler, fileBytes, source, page) }
    }

    fun saveCurrentInMemoryPage(): io.reactivex.Completable {
        // A missing page throws at call time instead of being delivered as a Completable error.
        val page = inMemoryPage ?: throw IllegalStateException("Couldn't get page")
        return saveInMemoryPage(page)
    }

    fun saveInMemoryPage(inMemoryPage: InMemoryPage): io.reactivex.Completable {
        return PageWrapperFactory(context, sdk, inMemoryPage,RxTransformers())
            .loadPageWrapper()
            .doOnSuccess {
                // doOnSuccess sits above observeOn, so the list change and its emission happen on
                // the IO scheduler, not the main thread.
                addSavedPage(this@ScanHandler,it)
            }
            .ignoreElement()
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
    }

    fun saveState(outState: Bundle) {
        val scannedDataState = Bundle()
        // Each element is written with its own class's writeToParcel, so a PdfPageWrapper keeps
        // its type when restored.
        scannedDataState.putParcelableArrayList(statePageList, ArrayList(pages))
        inMemoryPage?.let {
            scannedDataState.putParcelable(stateInMemory, it)
        }
        outState.putBundle(stateScannedData, scannedDataState)
    }

    fun setInMemoryPage(page: InMemoryPage) {
        this.inMemoryPage = page
    }

    fun updatePolygon(newPolygon: List<PointF>) {
        // This does nothing when there is no in-memory page.
        inMemoryPage?.polygon = newPolygon
    }

    fun createInMemoryPage(
        image: ByteArray,
        imageWidth: Int,
        imageHeight: Int,
        imageOrientation: Int,
        latestGuideResult: DetectionResult,
        source: ImportSource
    ): io.reactivex.Single<InMemoryPage> {
        return InMemoryPageFactory(
            sdk,
            InMemoryPageFactory.ImageData(
                image,
                imageWidth,
                imageHeight,
                imageOrientation,
                latestGuideResult
            ),
            context.getExternalFilesDir(null)!!.path,
            source,
            RxTransformers()
        ).loadPage(context)
    }
    fun importFile(uri: Uri, fromPicker: Boolean): io.reactivex.Single<Any> {
        // Both Singles must succeed before flatMap runs, and a failure in either one fails the
        // import. The result is an InMemoryPage for images or a PdfPageWrapper for PDFs, typed as
        // Any.
        return io.reactivex.Single.create<ByteArray> { it -> emitUriBytes(uri, this@ScanHandler, it) }
            .zipWith(io.reactivex.Single.create<String> { it -> emitUriText(uri, this@ScanHandler, it) }) { bytes, extension -> pairWithString(bytes,extension) }
            .flatMap<Any> { it -> importFromData(fromPicker, this@ScanHandler, uri, it) }
    }

    fun movePage(oldPosition: Int, newPosition: Int) {
        // newPosition indexes the list after the removal. For example, with [A,B,C], movePage(0,2)
        // first removes A to give [B,C], then inserts it at index 2 to give [B,C,A]. An
        // out-of-range index throws.
        pages.add(newPosition, pages.removeAt(oldPosition))
        pagesSubject.onNext(pages.toList())
    }

    fun addPage(wrapper: PageWrapper) {
        pages.add(wrapper)

        pagesSubject.onNext(pages.toList())
    }

    @Deprecated("we shouldn't call it")
    fun encodeBitmap(bitmap: Bitmap): String {
        return sdk.pageFileStorage().createPageId(bitmap)
    }

    /**
     * The three temp JPEGs live directly in the external files dir. File.delete simply returns
     * false for a file that is not there.
     */
    fun deleteInMemoryFiles() {
        val scanExternalDir = context.getExternalFilesDir(null)
        inMemoryPage = null
        File(scanExternalDir, InMemoryPage.inMemoryThumbnailFileName).delete()
        File(scanExternalDir, InMemoryPage.inMemoryPreviewFileName).delete()
        File(scanExternalDir, InMemoryPage.inMemoryOriginalFileName).delete()
    }

    fun commitPages() {
        // The pages are captured before clearAll empties the list. This copy is what later gets
        // removed from the document store.
        val pageList = pages.map { it.page }
        clearAll()
        ScanServices.release()
        sdk.getDocumentStore().flush()
        sdk.getDocumentStore().deletePages(pageList)
        val scanExternalDir = context.getExternalFilesDir(null)
        File(scanExternalDir, snappingDocumentsDir).deleteRecursively()
        File(scanExternalDir, snappingPagesDir).deleteRecursively()
        File(scanExternalDir, thumbsDir).deleteRecursively()
        File(scanExternalDir, tiffArchiveDir).deleteRecursively()
        File(scanExternalDir, importedPdfsDir).deleteRecursively()
    }

    /**
     * Subscribers receive an empty list, and the in-memory page and its temp files are dropped
     * too.
     */
    fun clearAll() {
        pages.clear()
        pagesSubject.onNext(listOf())
        deleteInMemoryFiles()
    }

    fun getPageItems(): io.reactivex.Single<List<ScanItem>> =
        io.reactivex.Single.create<List<ScanItem>> { it -> emitPageItems(this@ScanHandler, it) }

           .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())

    /**
     * Only image pages go into the PDF, because emitImagesPdf filters out every PdfPageWrapper.
     */
    fun exportPdf(): io.reactivex.Observable<Uri> =
        io.reactivex.Observable.create<Uri> { it -> emitImagesPdf(this@ScanHandler, it) }
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())

    fun getInMemoryPage(): InMemoryPage? = inMemoryPage

    fun getPagesSubject(): io.reactivex.subjects.Subject<List<PageWrapper>> = pagesSubject

    fun hasPages(): Boolean = pages.isNotEmpty()

    /**
     * Only the first page with a matching pageId is removed. The list is emitted even when nothing
     * matched.
     */
    fun removePage(pageId: String) {
        val it = pages.iterator()
        while (it.hasNext()) {
            val page = it.next()
            if (page.page.pageId == pageId) {
                releaseFilters(page)
                it.remove()
                break
            }
        }
        pagesSubject.onNext(pages.toList())
    }

    fun restoreState(savedInstanceState: Bundle) {
        // If the nested Bundle or the page list is missing, the current session is left untouched.
        val scannedDataState = savedInstanceState.getBundle(stateScannedData) ?: return
        val pageList = scannedDataState.getParcelableArrayList<PageWrapper>(statePageList) ?: return
        pages.clear()
        pages.addAll(pageList)
        // An in-memory page that is already set takes priority over the saved one.
        if (inMemoryPage == null && scannedDataState.containsKey(stateInMemory)) {
            inMemoryPage = scannedDataState.getParcelable(stateInMemory)
        }
        pagesSubject.onNext(pages.toList())
    }

    fun rotateInMemoryPage() {
        // Rotation accumulates without wrapping, so four calls leave it at 360, not 0.
        inMemoryPage?.let { it.rotation += 90f }
    }

    /**
     * This is open so PdfPageWrapper can reuse the list and Parcelable plumbing. The parcel order
     * is page, uri, previewUri, then the source name.
     */
    open class PageWrapper(
        val page: Page,
        val uri: Uri?,
        val previewUri: Uri?,
        val source: ImportSource
    ) : Parcelable {
        companion object CREATOR_HOLDER {
            @JvmField
            val CREATOR: Parcelable.Creator<PageWrapper> = object : Parcelable.Creator<PageWrapper> {
                override fun createFromParcel(parcel: Parcel): PageWrapper {
                    val page = parcel.readParcelable<Page>(PageWrapper::class.java.classLoader)!!
                    val uri = parcel.readParcelable<Uri>(PageWrapper::class.java.classLoader)
                    val previewUri = parcel.readParcelable<Uri>(PageWrapper::class.java.classLoader)
                    val source = ImportSource.valueOf(parcel.readString()!!)
                    return PageWrapper(page, uri, previewUri, source)
                }

                override fun newArray(size: Int): Array<PageWrapper?> {
                    return arrayOfNulls(size)
                }
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(page, flags)
            parcel.writeParcelable(uri, flags)
            parcel.writeParcelable(previewUri, flags)
            parcel.writeString(source.name)
        }
    }

    /**
     * The preview uri is always null here. The fields are repeated privately so this class can
     * write its own shorter parcel of page, uri and source.
     */
    class PdfPageWrapper(private val newPage: Page, private val fileUri: Uri?, private val newSource: ImportSource) :
        PageWrapper(newPage, fileUri, null, newSource), Parcelable {
        companion object CREATOR_HOLDER {
            @JvmField
            val CREATOR: Parcelable.Creator<PdfPageWrapper> =
                object : Parcelable.Creator<PdfPageWrapper> {
                    override fun createFromParcel(parcel: Parcel): PdfPageWrapper {
                        val page = parcel.readParcelable<Page>(PdfPageWrapper::class.java.classLoader)!!
                        val uri = parcel.readParcelable<Uri>(PdfPageWrapper::class.java.classLoader)
                        val source = ImportSource.valueOf(parcel.readString()!!)
                        return PdfPageWrapper(page, uri, source)
                    }

                    override fun newArray(size: Int): Array<PdfPageWrapper?> {
                        return arrayOfNulls(size)
                    }
                }
        }

        fun getFileUri(): Uri? {
            return fileUri
        }

        fun getPdfPage(): Page {
            return newPage
        }

        fun getImportSource(): ImportSource {
            return newSource
        }

        /**
         * This leaves out previewUri, so only this class's CREATOR can read the result back, which
         * is why it reads three fields rather than four.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(newPage, flags)
            parcel.writeParcelable(fileUri, flags)
            parcel.writeString(newSource.name)
        }
    }

}
