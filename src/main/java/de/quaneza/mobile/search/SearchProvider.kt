/*
 * Expands a query into phrase variants and fetches the items without a refresh. It keeps each item
 * for which the subclass's matchItem returns non-null and wraps the kept results in a serializable
 * Matches.
 */
package de.quaneza.mobile.search

import io.reactivex.Single
import java.io.Serializable

abstract class SearchProvider<S, R>(
    private val getItemsUseCase: ItemSource<S>,
    private val termsMapper: SynonymExpander
) {
    fun search(searchStr: String): Single<Matches<R>> {
        return Single.just(searchStr)
            .map { termsMapper.expand(it) }
            .zipWith(
                getItemsUseCase.fetchItems(false)
            ) { terms, items ->
                val list = items.mapNotNull { matchItem(terms, it) }

                Matches(list)
            }
    }

    /**
     * Returns null to drop the item; terms is empty for a blank query.
     */
    protected abstract fun matchItem(terms: List<String>, item: S): R?

    class Matches<R2>(
        val matches: List<R2>
    ) : Serializable
}
