/*
 * Supplies, as a Single, the list of items that a search filters.
 */
package de.quaneza.mobile.search

import io.reactivex.Single

interface ItemSource<S> {
    fun fetchItems(refresh: Boolean): Single<List<S>>
}
