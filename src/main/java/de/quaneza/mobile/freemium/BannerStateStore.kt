/*
 * Keeps the banner-shown flag in memory only, so a new instance starts showable.
 */
package de.quaneza.mobile.freemium

import io.reactivex.Completable
import io.reactivex.Single

class BannerStateStore : BannerStateRepository {

    private var shown: Boolean = false

    override fun shouldShowBanner(): Single<Boolean> {
        // The flag is read when this is called, not when subscribed.
        return Single.just(!shown)
    }

    override fun markBannerShown(): Completable {
        shown = true
        return Completable.complete()
    }
}
