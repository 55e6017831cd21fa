/*
 * Holds process-wide scanner settings in a companion object and performs one-time setup.
 * initialize sets up the SDK with the license key and the app's external files directory, passes
 * the application context to ScanServices and takes the display size as the default maxImageSize.
 * It then registers a watcher that saves ScanHandler and ScanServices state whenever the named
 * scan activity saves its instance state, and restores both from an optional bundle. The setters
 * each replace one setting, which other code reads through the companion properties.
 * getDialogFactory needs a non-null factory from setDialogFactory first, and maxImageSize needs
 * initialize or setMaxImageSizeDimensions first.
 */
package de.quaneza.scanlib

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import app.config.model.DocumentClassifier
import app.config.model.DocumentProcessingResult
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import de.quaneza.data.common.Recommendation
import de.quaneza.data.common.IDocumentMetadata
import de.quaneza.data.common.IDocumentMetadataProvider
import de.quaneza.scanlib.classification.ClassificationAnalyzer
import de.quaneza.scanlib.imaging.AlertDialogFactory
import de.quaneza.scanlib.imaging.LogAdapter
import de.quaneza.scanlib.provider.ScanServices
import app.constants.SdkInitializer

class ScanConfig private constructor() {

    /**
     * Reacts only to save-instance-state, and only for activities whose runtime class name equals
     * the given fully qualified name; every other callback does nothing.
     */
    private class ActivityLifecycleWatcher(private val activityClassName: String) : Application.ActivityLifecycleCallbacks {
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            // This compares exact class names, so a subclass of the scan activity has a different
            // name and is skipped.
            if (activity.javaClass.name != activityClassName) return
            // Handler state and services state go into the same bundle that initialize later reads
            // both back from.
            ScanHandler.get(activity).saveState(outState)

            // Save the state of the services provider:
            ScanServices.saveState(outState)
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    /**
     * Because the companion implements IDocumentMetadataProvider, ScanConfig itself can be passed
     * wherever a metadata provider is expected.
     */
    companion object : IDocumentMetadataProvider {
        private var dialogFactory: AlertDialogFactory? = null

        var resultHandler: ControllerChangeHandler = HorizontalChangeHandler()
        /**
         * Accepts PDFs and every image subtype; setAllowedType replaces the whole array rather
         * than adding to it.
         */
        var allowedTypes: Array<String> = arrayOf("application/pdf", "image/*")

        var processors: List<DocumentClassifier> = emptyList()
        /**
         * The default analyzer returns no recommendations for any input until configure replaces
         * it.
         */
        var ocrAnalyzer: ClassificationAnalyzer = object : ClassificationAnalyzer {
            override fun classify(listOfResults: Map<Uri, List<DocumentProcessingResult>>): List<Recommendation> {
                return emptyList()
            }
        }

        /**
         * Width first, then height, in pixels; reading it before it is assigned throws
         * UninitializedPropertyAccessException.
         */
        lateinit var maxImageSize: Pair<Int, Int>

        /**
         * The default has an empty document name, and the private setter leaves setMetadata as the
         * only way to change it.
         */
        override var documentMetadata: IDocumentMetadata = object : IDocumentMetadata {
            override val documentName = ""
        }
            private set

        /**
         * Throws NullPointerException if setDialogFactory was never called or was last given null.
         */
        fun getDialogFactory(): AlertDialog.Builder {
            return dialogFactory!!.builder
        }

        /**
         * Each call builds a new ScanFacade; nothing is cached here.
         */
        fun createScanner(context: Context): ScanController {
            return ScanFacade(context)
        }

        fun initialize(
            application: Application,
            licenseKey: String,
            scanActivityJavaClassName: String,
            loggingEnabled: Boolean = false,
            bundle: Bundle? = null
        ) {
            // Initialize the SDK:
            val initializer = SdkInitializer()
                .withLicenseKey(application, licenseKey)
            // getExternalFilesDir returns null when shared storage is unavailable, so the
            // assertion throws in that case.
            val path = application.getExternalFilesDir(null)!!
            initializer
                .withSdkFilesDirectory(application, path)
                .withLogging(loggingEnabled)
                .withLogger(LogAdapter())
                .initialize(application)

            // Set the application context to the service provider:
            ScanServices.setContext(application.applicationContext)

            // get max height/width for images
            val size = Point()
            val window: WindowManager = application.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // Fills the point with the usable display size in the current orientation, e.g. 1080
            // by 2220 in portrait.
            window.defaultDisplay.getSize(size)

            // This overwrites any earlier setMaxImageSizeDimensions value, so a custom size must
            // be set after initialize.
            maxImageSize = Pair(size.x, size.y)

            // Keep track of the activity lifecycle and handle SaveState events:
            application.registerActivityLifecycleCallbacks(ActivityLifecycleWatcher(scanActivityJavaClassName))

            // Handle the incoming state:
            bundle?.let {
                // Restores in the same order the watcher saves: handler first, then services.
                ScanHandler.get(application)
.restoreState(it)
                ScanServices.restoreState(it)
            }
        }

        fun setDialogFactory(factory: AlertDialogFactory?) {
            dialogFactory = factory
        }

        fun setMetadata(metadata: IDocumentMetadata) {
            documentMetadata = metadata
        }

        fun setAllowedType(allowedType: Array<String>) {
            allowedTypes = allowedType
        }

        fun assignResultHandler(handler: ControllerChangeHandler) {
            resultHandler = handler
        }

        fun setMaxImageSizeDimensions(width: Int, height: Int) {
            // Replaces the display-derived default set by initialize.
            ScanConfig.maxImageSize = Pair(width, height)
        }

        /**
         * Sets the classifier list and the analyzer together in one call.
         */
        fun configure(list: List<DocumentClassifier>, ocrAnalyzer: ClassificationAnalyzer) {
            processors = list
            ScanConfig.ocrAnalyzer = ocrAnalyzer
        }
    }
}
