/*
 * Hosts the document scan flow: it sets up the scanner library, then attaches a Conductor router
 * whose root is a DocumentUploadController built from the launching intent's extras. If scanner
 * setup throws, the activity returns RESULT_CANCELED with DOCUMENT_SCAN_FAILED set and finishes
 * before any layout is set. The normal flow registers laboratory-result and missing-page analyzers
 * with OCR warnings, while the other flow registers none. Back presses go to the router first, and
 * createIntent builds the launching intent.
 */
package de.quaneza.mobile.main.documents.upload

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import de.quaneza.mobile.BaseActivity
import de.quaneza.mobile.OttoApplication
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.DocumentScanEvent
import de.quaneza.mobile.pin2.FeatureFlags
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.main.documents.p1.LaboratoryResultParser
import de.quaneza.mobile.main.documents.p1.MissingPageDetector
import de.quaneza.mobile.main.documents.p1.OcrWarningFactory
import de.quaneza.mobile.support.AlertDialogBuilder
import de.quaneza.scanlib.ScanConfig
import de.quaneza.scanlib.classification.ClassificationAnalyzer

/** Activity containing ScanController */
class ScanActivity : BaseActivity() {
    /**
     * Set in onCreate only after scanner setup succeeds; onBackPressed relies on it being set by
     * then.
     */
    private lateinit var mainRouter: Router

    /** Extracts uri of file for import from a share intent */
    private fun extractSharedUris(intent: Intent): ArrayList<Uri> {
        // An intent without an action yields an empty list.
        val action = intent.action ?: return ArrayList()

        // Only ACTION_SEND is handled: its EXTRA_STREAM becomes a one-element list when it is a
        // Uri, and an empty list otherwise. Any other action also gives an empty list.
        return when (action) {
            Intent.ACTION_SEND -> {
                intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM)
                    ?.let { it as? Uri }
                    ?.let { arrayListOf(it) }
                    ?: ArrayList()
            }
            else -> ArrayList()
        }
    }

    /**
     * Returns true when every configuration call completes; any exception is logged and turned
     * into false, so onCreate can finish with a failure result.
     */
    private fun initScanner(savedInstanceState: Bundle?, isNormalFlow: Boolean): Boolean {
        val licence = FeatureFlags.galleroLicence
        return try {
            ScanConfig.initialize(
                application as OttoApplication,
                licence, javaClass.name, false, savedInstanceState
            )
            ScanConfig.assignResultHandler(FadeChangeHandler())
            // Each dialog the scanner asks for is built on this activity with the app's light
            // theme.
            ScanConfig.setDialogFactory { createDialogBuilder(this) }
            if (isNormalFlow) {
                ScanConfig.configure(listOf(LaboratoryResultParser(), MissingPageDetector()), OcrWarningFactory(this))
            } else {
                ScanConfig.configure(emptyList(), ClassificationAnalyzer.NoOpClassificationAnalyzer())
            }
            true
        } catch (e: Exception) {
            DebugLog.logException(e); false
        }
    }

    /**
     * Creates a themed dialog builder for the scanner.
     */
    private fun createDialogBuilder(context: Context): AlertDialog.Builder {
        val themeWrapper = ContextThemeWrapper(context, R.style.Theme_Quaneza_Light)
        return AlertDialogBuilder(themeWrapper)
    }

    override fun onBackPressed() {
        // The router pops its own back stack first; the activity's default back handling runs only
        // when the router has nothing left to handle.
        if (!mainRouter.handleBack()) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val isNormalFlow = intent.getBooleanExtra(EXTRA_SCAN_NORMAL_FLOW, true)
        // The scanner is set up before the layout and router exist. On failure the caller receives
        // RESULT_CANCELED with DOCUMENT_SCAN_FAILED set to true.
        if (!initScanner(savedInstanceState, isNormalFlow)) {
            setResult(Activity.RESULT_CANCELED, Intent().putExtra(DOCUMENT_SCAN_FAILED, true))
            finish()
            return
        }

        setContentView(R.layout.scan_activity)

        mainRouter = Conductor.attachRouter(
            this,
            findViewById<View>(R.id.rootContainer) as ViewGroup,
            savedInstanceState
        )
        // After recreation the router restores its controllers from savedInstanceState, so the
        // root is built only on first creation.
        if (!mainRouter.hasRootController()) {
            val sharedUris = extractSharedUris(intent)
            val docName = intent.getStringExtra(EXTRA_DOC_NAME)!!
            val launcherTodoId = intent.getStringExtra(EXTRA_TODO_ID)
            val profileId = intent.getStringExtra(EXTRA_SCAN_PROFILE_ID)
            val root = DocumentUploadController(profileId, docName, isNormalFlow, launcherTodoId, sharedUris)
            mainRouter.setRoot(RouterTransaction.with(root).tag("javaClass"))
        }
    }

    override fun onResume() {
        super.onResume()

        AnalyticsTracker.getInstance(this).trackActivityScreen(this, "document_create")
    }

    companion object {
        /** When result is delivered it contains document descriptor */
        const val RESULT_DOCUMENT_UPLOAD_DESCRIPTOR = "result_document_upload_descriptor"

        /** When result is delivered it contains result scanning todo id */
        const val RESULT_DOCUMENT_UPLOAD_TODO_ID = "result_document_upload_todo_id"

        // Scan flow result
        const val RESULT_DOCUMENT_ADDITIONAL_SCAN_INFO = "result_document_additional_scan_info"
        const val DOCUMENT_PROFILE_ID = "document_profile_id"
        const val DOCUMENT_SCAN_FAILED = "document_scan_failed"
        const val DOCUMENT_SCAN_CANCELED_TODO = "document_scan_canceled_todo"

        // Scan flow specific extras
        const val EXTRA_DOC_NAME = "extra_doc_name"
        const val EXTRA_TODO_ID = "extra_todo_id" // Todo id starting the scan flow
        const val EXTRA_SCAN_NORMAL_FLOW = "extra_scan_normal_flow"

        /** Initial profile id */
        const val EXTRA_SCAN_PROFILE_ID = "extra_scan_profile_id"

        fun createIntent(
            context: Context,
            profileId: String? = null,
            docName: String = context.getString(R.string.Documents_Title),
            isNormalFlow: Boolean = true,
            todoId: String? = null,
        ): Intent = Intent(context, ScanActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            .putExtra(EXTRA_DOC_NAME, docName)
            .putExtra(EXTRA_SCAN_NORMAL_FLOW, isNormalFlow)
            .apply {
                todoId?.let { putExtra(EXTRA_TODO_ID, it) }
                profileId?.let { putExtra(EXTRA_SCAN_PROFILE_ID, it) }
            }.also {
                // Every call logs a DocumentScanEvent, even if the intent is never started.
                AnalyticsTracker.getInstance(context).logEvent(DocumentScanEvent())
            }
    }
}
