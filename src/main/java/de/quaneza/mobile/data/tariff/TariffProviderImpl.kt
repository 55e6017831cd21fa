/*
 * Implements TariffProvider by forwarding to a private Retrofit interface created from ApiClient,
 * so the inventory request gets no transformation or caching here.
 */
package de.quaneza.mobile.data.tariff

import de.quaneza.mobile.cache.ApiClient

import io.reactivex.Observable

import retrofit2.http.GET

class TariffProviderImpl(gatewayFactory: ApiClient) : TariffProvider {

  private val gateway: TariffGateway = gatewayFactory.create(
    TariffGateway::class.java)

  override fun getTariffs(): Observable<List<TariffClass>> = gateway.getTariffs()

  private interface TariffGateway {

    @GET("/api/inventory/tariffs")
    fun getTariffs(
    ): Observable<List<TariffClass>>
  }
}
