/*
 * Retrofit call for a profile's grouped tariff benefits in a given language.
 */
package de.quaneza.mobile.data.tariff

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

internal interface BenefitGateway {

    /**
     * The leading slash resolves the path against the root of the base URL's host.
     */
    @GET("/api/user/customer/profiles/{profileId}/tariff-benefits")
    fun getTariffBenefits(
        @Path("profileId") profileId: String,
        @Query("language") language: String
    ): Single<List<BenefitCategory>>
}
