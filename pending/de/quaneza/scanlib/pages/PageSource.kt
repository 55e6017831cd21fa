package de.quaneza.scanlib.pages

import app.base.rx.data.DataSource
import app.config.rx.RxTransformerProvider
import de.quaneza.data.common.PageItem
import de.quaneza.scanlib.ScanHandler
import io.reactivex.Single

/**
 * Exposes the scan handler's in-memory page as a single PageItem.
 */
class PageSource(
        private val scanManager: ScanHandler,
        private val schedulers: RxTransformerProvider
) : DataSource<PageItem> {

    /**
     * inMemoryPage is read when loadPages is called, not when the Single is subscribed.
     */
    override fun loadPages(): Single<PageItem> =
            Single.just(scanManager.inMemoryPage)
                    .map(::toItem)
                    .compose(schedulers.applySingle())

    private fun toItem(inMemoryPage: ScanHandler.InMemoryPage): PageItem {
        // The URI is read once here; the lambda returns this captured value.
        val uri = inMemoryPage.previewUri
        return PageItem(
                uri = { uri },
                polygon = inMemoryPage.polygon,
                rotation = inMemoryPage.rotation
        )
    }
}
