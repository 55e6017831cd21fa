/*
 * Normalises free-text search input before it is searched.
 */
package de.quaneza.mobile.address

import io.reactivex.Single

internal class QueryFormatter {

    fun format(query: String): Single<String> = Single.just(query).map {
        // For example, "Main St , 5" becomes "Main St 5", and "Str ." becomes "Str.".
        it.replace(",", " ")
                .replace("\\s+".toRegex(), " ")
                .replace(" .", ".")
                .trim()
    }
}
