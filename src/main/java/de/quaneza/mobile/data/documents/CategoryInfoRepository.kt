/*
 * Passes category info requests straight to the injected source, adding no caching or mapping.
 */
package de.quaneza.mobile.data.documents

class CategoryInfoRepository(val provider: CategoryInfoSource) {
    fun loadCategoryInfo(category: String) = provider.getCategoryInfo(category)

}
