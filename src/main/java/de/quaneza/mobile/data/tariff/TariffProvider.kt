/*
 * Abstraction over fetching the tariff list, which TariffProviderImpl implements over Retrofit.
 */
package de.quaneza.mobile.data.tariff

import io.reactivex.Observable

interface TariffProvider {
  fun getTariffs(): Observable<List<TariffClass>>
}
