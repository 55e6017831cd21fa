/*
 * Exercises page storage and document output under Robolectric. The first test stores a 40×30
 * picture, then crops, rotates, filters and deletes it. It then shows that a draft page is listed
 * only after the document store saves it. The second test shows the SDK's PDF creator refusing
 * without a licence, while a hand-built processor still writes PDF and JPEG documents. The TIFF
 * writer writes a two-page file whose bytes are checked.
 */
package app.sdk

import android.app.Application
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.PointF
import android.os.Looper
import android.preference.PreferenceManager
import app.bitmap.BitmapCache
import app.device.PolygonUtils
import app.document.DefaultDocumentProcessor
import app.document.DocumentMetadataUpdater
import app.document.compose.ComposerSelector
import app.document.compose.JpegPageComposer
import app.document.compose.PdfComposer
import app.document.draft.SingleDraftExtractor
import app.tiffwriter.options.TiffWriterOptions
import io.gallero.sdk.entity.SnappingDraft
import io.gallero.sdk.persistence.DocumentFileStore
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.persistence.PageManager.PageImageType
import io.gallero.sdk.persistence.PageProcessor
import io.gallero.sdk.process.ImageFilterType
import io.gallero.sdk.process.PageSize
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PagesAndDocumentsTest {

    @Test
    fun aPageIsStoredListedCroppedRotatedFilteredAndDeleted() {
        // startSdk clears the SDK's static component first, so this test gets a component for its
        // own application.
        val sdk = startSdk()
        val pages = sdk.pageFileStorage()
        val id = pages.createPageId(testPicture())
        assertEquals(listOf(id), pages.listPageIds())
        val original = File(pages.getPageImageUri(id, PageImageType.ORIGINAL).path!!)
        // testPicture defaults to 40×30, so the stored original decodes to width 40.
        assertEquals(40, BitmapFactory.decodeFile(original.path).width)

        val processor = sdk.getPageProcessor()
        val polygon = listOf(PointF(0.1f, 0.1f), PointF(0.9f, 0.1f), PointF(0.9f, 0.9f), PointF(0.1f, 0.9f))
        val cropped = processor.cropAndRotate(Page(id), 1, polygon)
        assertEquals(PolygonUtils.rotatePolygon(polygon, 270f), cropped.polygon) // one turn is a quarter counter-clockwise
        // Cropping writes both the document image and its unfiltered copy.
        assertTrue(File(pages.getPageImageUri(id, PageImageType.DOCUMENT).path!!).isFile)
        assertTrue(File(pages.getPageImageUri(id, PageImageType.UNFILTERED_DOCUMENT).path!!).isFile)
        // the stand-in hands images back unchanged; the rotation is the project's own step
        val turned = processor.rotatePage(cropped, 2).polygon
        // Two turns add 180 degrees to the cropped polygon; floats are compared within 1e-4
        // because the rotation arithmetic can differ in the last bits.
        PolygonUtils.rotatePolygon(cropped.polygon, 180f).forEachIndexed { i, p ->
            assertEquals(p.x, turned[i].x, 1e-4f)
            assertEquals(p.y, turned[i].y, 1e-4f)
        }
        // The filter is applied to the cropped page, not the turned one, and only the recorded
        // filter is checked.
        val filtered = processor.applyFilter(cropped, ImageFilterType.GRAYSCALE)
        assertEquals(ImageFilterType.GRAYSCALE, filtered.filter)

        pages.deletePages(listOf(id))
        assertTrue(pages.listPageIds().isEmpty())
        // Deleting removes the stored original file as well as the ID.
        assertFalse(original.exists())

        // a draft page joins the stored pages when it is saved
        val draft = sdk.getNullableComponent()!!.getPageProcessor().createDraftPage(testPicture(), PageProcessor.Configuration())
        assertTrue(pages.listPageIds().isEmpty())
        sdk.getDocumentStore().savePages(listOf(draft))
        assertEquals(listOf(draft.pageId), pages.listPageIds())
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun pagesAreComposedToPdfJpegAndTiffBehindTheLicenceCheck() {
        val sdk = startSdk()
        val app = RuntimeEnvironment.getApplication()
        val pages = sdk.pageFileStorage()
        val page = Page(pages.createPageId(testPicture()))
        // unlicensed, the SDK's PDF creator refuses
        assertNull(sdk.getPdfCreator().createPdfFromPages(listOf(page), PageSize.A4))

        // The document processor is assembled by hand from the same preferences, store and page
        // storage; unlike the SDK creator above, it must return a document, or the !! below
        // throws.
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        val store = DocumentFileStore(app, prefs)
        val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
        val processor = DefaultDocumentProcessor(
            store, BitmapCache(activityManager),
            ComposerSelector(PdfComposer(store, pages), JpegPageComposer(store, pages)), DocumentMetadataUpdater(store)
        )
        val extractor = SingleDraftExtractor(store, prefs)
        // extract yields a list whose first entry is processed; the same page given twice gives
        // pagesCount 2, and the draft name "scan" becomes "scan.pdf".
        val pdf = processor.process(extractor.extract(SnappingDraft(mutableListOf(page, page), "scan"))[0])!!
        assertEquals("scan.pdf", pdf.document.name)
        assertEquals("%PDF", pdf.documentFile.readBytes().copyOf(4).decodeToString())
        assertEquals(2, pdf.document.pagesCount)

        // commit() stores the flag before the next process call; with it set, a one-page draft is
        // saved as a .jpg instead of a PDF.
        prefs.edit().putBoolean("SAVE_SINGLE_AS_JPEG", true).commit()
        val jpeg = processor.process(extractor.extract(SnappingDraft(mutableListOf(page), "photo"))[0])!!
        assertEquals("photo.jpg", jpeg.documentFile.name)
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), jpeg.documentFile.readBytes().copyOf(2))

        val tiff = File(app.cacheDir, "pages.tiff")
        // Two pages of different sizes, 40×30 and 20×10, with the default writer options.
        assertTrue(sdk.getTiffWriter().writeBitmaps(arrayOf(testPicture(), testPicture(20, 10)), tiff, TiffWriterOptions.defaultOptions))
        val bytes = ByteBuffer.wrap(tiff.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // These are the four header bytes of a little-endian TIFF file, read as one little-endian
        // int.
        assertEquals(0x002A4949, bytes.getInt(0))
        // Bytes 4 to 7 hold the offset of the first page's directory.
        val firstPage = bytes.getInt(4)
        // A directory starts with a two-byte entry count, followed by 12-byte entries of tag,
        // type, count and value; a first tag of 256 is the image width.
        assertEquals(256, bytes.getShort(firstPage + 2).toInt())
        // The value field sits 8 bytes into the entry, giving width 40 for the first picture.
        assertEquals(40, bytes.getInt(firstPage + 2 + 8))
        // With twelve entries assumed, the int after them is the offset of the next directory,
        // which is zero only for a last page.
        assertTrue(bytes.getInt(firstPage + 2 + 12 * 12) > 0) // a second page follows
        shadowOf(Looper.getMainLooper()).idle()
    }
}
