/*
 * Initializes the SDK with a key it can't accept and checks the outcome. The SDK still counts as
 * initialized, but the returned info, the licence manager and a fresh GalleroSdk all report the
 * licence as invalid. The error listener hears one Barcode refusal once the main looper runs. The
 * OCR and MRZ blobs are copied in the background.
 */
package app.constants

import android.app.Application
import android.os.AsyncTask
import android.os.Looper
import io.gallero.sap.LicenseErrorListener
import io.gallero.sap.LicenseStatus
import io.gallero.sap.SdkFeature
import k.d.b.license.SapManagerHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SdkInitializerTest {

    @Test
    fun initializeLoadsTheLibrariesRefusesTheLicenceAndCopiesTheBlobs() {
        val app = RuntimeEnvironment.getApplication()
        val errors = mutableListOf<Pair<LicenseStatus, SdkFeature>>()
        val info = SdkInitializer()
            .withLicenseKey(app, "any key")
            .withLicenseErrorHandler(LicenseErrorListener { status, feature -> errors += status to feature })
            .withOcrLanguagesBlobs(true)
            .withMrzBlobs(true)
            .initialize(app)

        assertTrue(SdkInitializer.isInitialized())
        assertFalse(info.isValid())
        assertEquals(LicenseStatus.StatusFailureCorrupted, info.status)
        assertFalse(SapManagerHolder.getInstance().checkLicenseStatus(SdkFeature.Barcode))
        assertFalse(GalleroSdk(app).licenseInfo.isValid())
        // The error listener is called only when queued main-looper work runs, so the list is
        // checked after idling.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(LicenseStatus.StatusFailureCorrupted to SdkFeature.Barcode), errors)

        // the blob task runs after the tasks queued before it
        val done = CountDownLatch(1)
        // Waiting up to 10 seconds on this marker task means the directory listing below sees the
        // finished copies.
        AsyncTask.SERIAL_EXECUTOR.execute { done.countDown() }
        assertTrue(done.await(10, TimeUnit.SECONDS))
        val tessdata = GalleroSdk(app).getBlobDownloader().getOcrBlobsDirectory()
        assertEquals(setOf("deu.traineddata", "eng.traineddata", "ocrb.traineddata", "pdf.ttf"), tessdata.list()!!.toSet())
        // The MRZ data sits beside the OCR directory, in its parent.
        assertTrue(File(tessdata.parentFile, "mrz.xml").isFile)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
