package de.quaneza.mobile.data.documents

import k.c.k0

/**
 * Supplies display settings and hints for one category id.
 */
interface CategoryInfoSource {
    fun getCategoryInfo(category: String):k0<CategoryInfo>
}
