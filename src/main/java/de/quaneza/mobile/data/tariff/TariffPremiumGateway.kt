/*
 * Retrofit endpoint that returns, as an Observable, the list of TariffPremium entries for one
 * profile id.
 */
package de.quaneza.mobile.data.tariff

import androidx.annotation.Keep

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Path

@Keep
internal interface TariffPremiumGateway {

    @GET("/api/user/customer/profiles/{profileId}/tariff-premiums")
    fun getTariffPremium(
        @Path("profileId") profileId: String
    ): Observable<List<TariffPremium>>
}
