/*
 * Retrofit endpoint that requests a client token for one profile id, returning it as a Single.
 */
package de.quaneza.mobile.data.documents.payment

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path

interface GiniTokenApi {
    @GET("/api/user/customer/profiles/{profileId}/gini/client-token")
    fun fetchClientToken(@Path("profileId") profileId: String): Single<GiniToken>
}
