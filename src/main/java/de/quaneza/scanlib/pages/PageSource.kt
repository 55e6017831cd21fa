/*
 * Turns the scan handler's current in-memory page into a PageItem2 wrapped in a Single that uses
 * the schedulers' maybeTransformer. The page is looked up when execute is called. If there is no
 * page, execute itself throws, rather than the Single emitting an error.
 */
package de.quaneza.scanlib.pages

import app.config.rx.UseCase
import app.config.rx.RxTransformerProvider
import de.quaneza.data.common.PageItem2
import de.quaneza.scanlib.ScanHandler
import io.reactivex.Single

class PageSource(
        private val scanManager: ScanHandler,
        private val schedulers: RxTransformerProvider
) : UseCase<PageItem2> {

    /**
     * inMemoryPage is read when execute is called, not when the Single is subscribed.
     */
    override fun execute(): Single<PageItem2> =
            Single.just(scanManager.getInMemoryPage()!!)
                    .map(::toItem)
                    .compose(schedulers.maybeTransformer())

    private fun toItem(inMemoryPage: ScanHandler.InMemoryPage): PageItem2 {
        // The preview URI is copied into a local so the uri lambda returns the value read at
        // conversion time.
        val uri = inMemoryPage.previewUri
        return PageItem2(

                uri = { uri },
                polygon = inMemoryPage.polygon,
                rotation = inMemoryPage.rotation
        )
    }
}
