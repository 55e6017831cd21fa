/*
 * Declares reactive read and write of whether the banner should show.
 */
package de.quaneza.mobile.freemium

import io.reactivex.Completable
import io.reactivex.Single

interface BannerStateRepository {

    fun shouldShowBanner(): Single<Boolean>

    fun markBannerShown(): Completable

}
