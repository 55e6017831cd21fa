/*
 * Supplies the whole list of checkup descriptions through one Single.
 */
package de.quaneza.mobile.data.healthcheckups

import io.reactivex.Single

interface CheckupDescriptionSource {

    fun loadDescriptions(): Single<List<CheckupDescription>>
}
