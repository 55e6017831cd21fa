/*
 * Implements ScanController by forwarding each call to the ScanHandler looked up for the stored
 * context on every call. When that context has been collected, each method stops early. Void
 * methods do nothing, isActive returns false, and the rest return null. release commits pages and
 * clears the dialog factory. It then resets the configuration to an empty list with a no-op
 * analyzer, and finally releases ScanServices.
 */
package de.quaneza.scanlib

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import de.quaneza.scanlib.classification.ClassificationAnalyzer
import de.quaneza.scanlib.provider.ScanServices
import io.reactivex.Observable
import io.reactivex.Single
import java.lang.ref.WeakReference

class ScanFacade(
    context: Context,
) : ScanController {
    /**
     * Held weakly, so the facade does not keep the context alive on its own.
     */
    private val contextRef = WeakReference(context)

    override fun release() {
        val ctx = contextRef.get() ?: return
        // Pages are committed before the configuration and services are torn down.
        ScanHandler.get(ctx).commitPages()
        ScanConfig.setDialogFactory(null)
        ScanConfig.configure(listOf(), ClassificationAnalyzer.NoOpClassificationAnalyzer())
        ScanServices.release()
    }

    override fun reset() {
        val ctx = contextRef.get() ?: return
        ScanHandler.get(ctx).clearAll()
    }

    override fun isActive(): Boolean {
        val ctx = contextRef.get() ?: return false
        return ScanHandler.get(ctx).hasPages()
    }

    override fun recognizeText(bitmap: Bitmap): String? {
        val ctx = contextRef.get() ?: return null
        return ScanHandler.get(ctx).encodeBitmap(bitmap)
    }

    override fun setLanguage(id: String) {
        val ctx = contextRef.get() ?: return
        ScanHandler.get(ctx).removePage(id)
    }

    override fun getImageUri(): Observable<Uri>? {
        val ctx = contextRef.get() ?: return null
        return ScanHandler.get(ctx).exportPdf()
    }

    override fun getResults(): Single<List<ScanItem>>? {
        val ctx = contextRef.get() ?: return null
        return ScanHandler.get(ctx).getPageItems()
    }
}
