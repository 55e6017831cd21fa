/*
 * Provides scanned pages as profile items. loadItems maps each scan result's uri into a
 * ScannedPage and resets the scan controller once the result stream ends. If the controller has no
 * results, it returns an empty list.
 */
package de.quaneza.mobile.main.profile.addchild

import android.net.Uri
import de.quaneza.mobile.data.common.UriProvider
import de.quaneza.mobile.data.profile.validation.ProfileItemsSource
import de.quaneza.scanlib.ScanController
import de.quaneza.scanlib.ScanItem
import java.io.Serializable

class ScannedPagesRepository(
        private val scanlibAccessor: ScanController
) : ProfileItemsSource {

    private fun stopScanning() = scanlibAccessor.reset()

    private fun toDocumentPages(items: List<ScanItem>): List<UriProvider> {
        return items.map { ScannedPage(it.uri.toString()) }
    }

    override fun loadItems(): io.reactivex.Single<List<UriProvider>> {
        // doFinally resets the controller after success, error or disposal. A null result skips
        // the reset and returns an empty list.
        return scanlibAccessor.getResults()?.doFinally { stopScanning() }?.map { toDocumentPages(it) } ?: return io.reactivex.Single.just(emptyList())
    }

    /**
     * Stores the uri as a string and parses it on every access, since android.net.Uri itself is
     * not Serializable.
     */
    class ScannedPage(private val string: String) : UriProvider, Serializable {
        override val uri: Uri
            get() = Uri.parse(string)
    }
}
