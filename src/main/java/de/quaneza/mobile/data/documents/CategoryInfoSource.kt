/*
 * Contract for fetching a category's display info as a single asynchronous result.
 */
package de.quaneza.mobile.data.documents

import io.reactivex.Single

interface CategoryInfoSource {
    fun getCategoryInfo(category: String):Single<CategoryInfo>
}
