/*
 * Retrofit call that fetches one Referral, emitted once through a Single.
 */
package de.quaneza.mobile.data.referral

import io.reactivex.Single

import retrofit2.http.GET

internal interface ReferralGateway {

    @GET("/api/affiliate/customer/tippgeber")
    fun getReferral(
    ): Single<Referral>
}
