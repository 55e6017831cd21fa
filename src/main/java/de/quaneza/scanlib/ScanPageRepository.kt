/*
 * Finds one page by id in ScanHandler's page list and wraps its Uri as a PageItem for the data
 * layer. PDF wrappers become PdfUriPage and all other wrappers become ImageUriPage. Both return
 * the stored Uri unchanged from their UriSource. The lookup runs on IO and delivers on the main
 * thread.
 */
package de.quaneza.scanlib

import android.content.Context
import android.net.Uri
import de.quaneza.data.common.PageItem
import de.quaneza.data.common.PageRepository
import de.quaneza.data.common.UriSource
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ScanPageRepository(
    private val context: Context,
) : PageRepository {
    override fun pagesById(id: String): Single<PageItem> {
        val scanHandler = ScanHandler.get(context)
        val pdfId = id
        // take(1) searches only the first list emitted, so the Single completes. If no page
        // matches, firstOrError emits NoSuchElementException. A matched wrapper with a null uri
        // throws from !! inside map.
        return scanHandler.getPagesSubject()
            .take(1)
            .flatMapIterable { it }
            .filter { pageWrapper -> pageWrapper.page.pageId == pdfId
 }
            .firstOrError()
            .map { pageWrapper ->
                when (pageWrapper) {
                    is ScanHandler.PdfPageWrapper -> PdfUriPage(pageWrapper.uri!!)
                    else -> ImageUriPage(pageWrapper.uri!!)
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    class ImageUriPage(
        private val uri: Uri,
    ) : PageItem {
        override fun getUriProvider(): UriSource {
            return UriSource { uri }
        }
    }

    class PdfUriPage(
        private val uri: Uri,
    ) : PageItem {
        override fun getUriProvider(): UriSource {
            return UriSource { uri }
        }
    }
}
