/*
 * Contract for loading UriProvider items once as a Single.
 */
package de.quaneza.mobile.data.profile.validation

import de.quaneza.mobile.data.common.UriProvider
import io.reactivex.Single

interface ProfileItemsSource {

  fun loadItems(): Single<List<UriProvider>>
}
