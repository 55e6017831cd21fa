/*
 * Retrofit endpoints for one profile's survey participations and for the partner list; profileId
 * is put into the URL path.
 */
package de.quaneza.mobile.data.healthx

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path

internal interface HealthXApi {
    @GET("question-pro/participations/{profileId}")
    fun getParticipations(@Path("profileId") profileId: String): Single<HealthXOverview>

    @GET("partners")
    fun getPartners(): Single<List<HealthXPartner>>
}
