package de.quaneza.mobile.data.healthcheckups

import k.c.k0

/**
 * Implementations return every description in one result. The list type is non-null but may be
 * empty.
 */
interface CheckupDescriptionSource {

    fun loadDescriptions(): k0<List<CheckupDescription>>
}
