/*
 * Accepts any zip code whose trimmed length is at least five characters.
 */
package de.quaneza.mobile.address

import io.reactivex.Single

class ZipValidator {

    fun validate(zip: String): Single<Boolean> =
            Single.just(zip.trim().length >= ZIP_LENGTH)

    companion object {
        const val ZIP_LENGTH = 5
    }
}
