package de.quaneza.mobile.main.documents

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import de.quaneza.mobile.BaseActivity
import de.quaneza.mobile.data.documents.DocumentItem
import de.quaneza.mobile.main.SimpleMasterController

/**
 * Shows one document on its own screen (the document detail in a single-pane host), e.g. a
 * document of a timeline event.
 */
class DocumentPreviewActivity : BaseActivity() {

    private lateinit var router: Router

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this).apply { id = View.generateViewId() }
        setContentView(container)
        router = Conductor.attachRouter(this, container, savedInstanceState)

        // After recreation the router restores the host and its detail.
        if (!router.hasRootController()) {
            val document = intent.getSerializableExtra(EXTRA_DOCUMENT) as DocumentItem
            val host = SimpleMasterController()
            router.setRoot(RouterTransaction.with(host))
            host.showDetail(DocumentDetailController(document.name, document.id, null, document.profileId, false))
        }
    }

    override fun onBackPressed() {
        if (!router.handleBack()) {
            super.onBackPressed()
        }
    }

    companion object {
        private const val EXTRA_DOCUMENT = "extra_document"
        private const val EXTRA_DOCUMENT_IDS = "extra_document_ids"

        /**
         * Opens [document]; [documentIds] are the documents listed with it, kept with the screen's
         * intent. Does nothing without an activity.
         */
        @JvmStatic
        fun start(activity: Activity?, document: DocumentItem, documentIds: ArrayList<String>) {
            activity ?: return
            activity.startActivity(
                Intent(activity, DocumentPreviewActivity::class.java)
                    .putExtra(EXTRA_DOCUMENT, document)
                    .putStringArrayListExtra(EXTRA_DOCUMENT_IDS, documentIds)
            )
        }
    }
}
